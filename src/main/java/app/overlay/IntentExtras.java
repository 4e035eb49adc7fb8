package app.overlay;

import android.content.Intent;

public abstract class IntentExtras {
    /**
     * getParcelableExtra with a class argument exists only from API 33.
     */
    public static Object getConfirmExtra(Intent intent) {
        return intent.getParcelableExtra("confirm", Intent.class);
    }

    public static Object getExtraIntent(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
    }
}
