package app.overlay

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Keeps BleSetup.foregroundActivity and screenInFront up to date, so the BLE remote hands its keys
 * to the activity of this app that is in front, and "home" knows whether the app already is.
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        BleSetup.foregroundActivity = WeakReference(activity)
        BleSetup.screenInFront = true
    }

    override fun onActivityPaused(activity: Activity) {
        if (BleSetup.foregroundActivity?.get() === activity) {
            BleSetup.foregroundActivity = null
            BleSetup.screenInFront = false
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
