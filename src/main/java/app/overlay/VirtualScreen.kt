/*
 * Renders content on an off-screen virtual display and shows it in a SurfaceView inside the given
 * OverlayLayout. The constructor picks a 1920x1080 size, swapped when the activity's display is
 * taller than it is wide. startPresentation creates a presentation-only virtual display and shows
 * a non-focusable Presentation on it, whose content frame callers fill. It also adds the
 * SurfaceView, whose callback attaches and detaches the display's output surface, and routes
 * touches to TouchForwarder. content exists only after startPresentation; release tears everything
 * down once.
 */
package app.overlay

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.util.DisplayMetrics
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.FrameLayout

internal class VirtualScreen(
    private val activity: Activity,
    private val container: OverlayLayout,
) {
    private val width: Int
    private val height: Int

    init {
        val metrics = activity.resources.displayMetrics
        // Example: a 1080x2400 portrait display gives width 1080 and height 1920.
        val portrait = metrics.heightPixels > metrics.widthPixels
        width = if (portrait) FULL_HD_HEIGHT else FULL_HD_WIDTH
        height = if (portrait) FULL_HD_WIDTH else FULL_HD_HEIGHT
    }

    private val surfaceView = SurfaceView(activity)
    private var virtualDisplay: VirtualDisplay? = null
    private var presentation: Presentation? = null
    private lateinit var presentationRoot: FrameLayout
    lateinit var content: FrameLayout
        private set

    /**
     * Blocks a second release, and stops a late surfaceCreated from reattaching the display.
     */
    private var released = false

    fun release() {
        if (released) {
            return
        }
        released = true
        surfaceView.setOnTouchListener(null)
        try {
            // The surface is detached first, and each step swallows its exception so the rest of
            // the teardown still runs.
            virtualDisplay?.setSurface(null)
        } catch (e: Exception) {
        }
        try {
            presentation?.dismiss()
        } catch (e: Exception) {
        }
        try {
            virtualDisplay?.release()
        } catch (e: Exception) {
        }
        container.removeView(surfaceView)
        presentation = null
        virtualDisplay = null
    }

    private class SurfaceCallback(
        private val owner: VirtualScreen,
        private val virtualDisplay: VirtualDisplay,
    ) : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            if (!owner.released) {
                virtualDisplay.surface = holder.surface
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Failures while detaching are ignored, since the surface is already going away.
            runCatching { virtualDisplay.surface = null }
        }
    }

    companion object {
        private const val FULL_HD_WIDTH = 1_920
        private const val FULL_HD_HEIGHT = 1_080

        fun startPresentation(owner: VirtualScreen) {
            with(owner) {
            val displayManager = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // The display starts with no surface; the SurfaceView callback supplies one when it
            // exists. OWN_CONTENT_ONLY keeps other displays from being mirrored onto it.
            val virtualDisplay = displayManager.createVirtualDisplay(
                "Acme Full HD",
                width,
                height,
                DisplayMetrics.DENSITY_DEFAULT,
                null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
            ) ?: throw IllegalStateException("Virtual display unavailable")
            this@with.virtualDisplay = virtualDisplay
            presentation = Presentation(activity, virtualDisplay.display).also { presentation ->
                content = FrameLayout(presentation.context)
                presentationRoot = FrameLayout(presentation.context).also { root ->
                    root.addView(
                        content,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        ),
                    )
                }
                presentation.setContentView(presentationRoot)
                // The presentation window never takes input focus.
                presentation.window?.addFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                )
                presentation.show()
            }
            // A fixed buffer size matches the virtual display, so the frame is scaled to the
            // view's size.
            surfaceView.holder.setFixedSize(width, height)
            surfaceView.holder.addCallback(SurfaceCallback(owner, virtualDisplay))
            surfaceView.setOnTouchListener(TouchForwarder(owner))
            container.addView(surfaceView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            }
        }
    }
}
