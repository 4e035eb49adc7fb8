/*
 * Forwards touches on the full-HD SurfaceView to the presentation's content, scaled from the view's
 * size to the virtual display's size.
 */
package app.overlay

import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View

internal class TouchForwarder(private val owner: VirtualScreen) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val content = owner.content
        if (view.width <= 0 || view.height <= 0) return false
        val copy = MotionEvent.obtain(event)
        copy.transform(Matrix().apply {
            setScale(content.width.toFloat() / view.width, content.height.toFloat() / view.height)
        })
        val handled = content.dispatchTouchEvent(copy)
        copy.recycle()
        return handled
    }
}
