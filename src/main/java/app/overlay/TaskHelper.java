package app.overlay;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Rect;

import java.util.List;

/**
 * Task access for region playback and the handoff: the window bounds of the YouTube TV task,
 * making that task fullscreen again, and stopping the app. These use hidden task APIs through
 * reflection and need the privileged permissions in REQUIRED_PERMISSIONS.
 */
public final class TaskHelper {
    public static final String[] REQUIRED_PERMISSIONS = {
        "android.permission.REAL_GET_TASKS",
        "android.permission.MANAGE_ACTIVITY_TASKS",
        "android.permission.FORCE_STOP_PACKAGES",
    };

    private TaskHelper() {
    }

    private static ActivityManager.RunningTaskInfo findYoutubeTask(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(20);
        if (tasks == null) return null;
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.topActivity != null && "com.google.android.youtube.tv".equals(task.topActivity.getPackageName())) {
                return task;
            }
        }
        return null;
    }

    /** Bounds of the YouTube TV task window (TaskInfo.configuration.windowConfiguration), or null. */
    public static Box findMainTaskBounds(Activity activity) {
        try {
            ActivityManager.RunningTaskInfo task = findYoutubeTask(activity);
            if (task == null) return null;
            Object configuration = Class.forName("android.app.TaskInfo").getField("configuration").get(task);
            Object windowConfiguration = configuration.getClass().getField("windowConfiguration").get(configuration);
            Rect r = (Rect) windowConfiguration.getClass().getMethod("getBounds").invoke(windowConfiguration);
            return r == null ? null : new Box(r.left, r.top, r.width(), r.height());
        } catch (Throwable e) {
            return null;
        }
    }

    /** Puts the YouTube TV task back into fullscreen windowing mode (1). */
    public static boolean restoreFullscreen(Activity activity) {
        try {
            ActivityManager.RunningTaskInfo task = findYoutubeTask(activity);
            if (task == null) return false;
            Class<?> atm = Class.forName("android.app.ActivityTaskManager");
            Object service = atm.getMethod("getService").invoke(null);
            service.getClass().getMethod("setTaskWindowingMode", int.class, int.class, boolean.class)
                .invoke(service, task.taskId, 1, false);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Force-stops the YouTube TV app; false when that is refused. */
    public static boolean forceStopYouTube(Activity activity) {
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.class.getMethod("forceStopPackage", String.class).invoke(am, "com.google.android.youtube.tv");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
