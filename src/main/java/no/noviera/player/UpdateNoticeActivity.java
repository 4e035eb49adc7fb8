package no.noviera.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.overlay.DispatchClickListener;
import app.overlay.IntentExtras;
import app.overlay.PlayerConfig;
import app.overlay.TaskRunner2;

/**
 * Shown before an app update is installed: its button hands the installer's confirm intent
 * (extra "confirm") to the system; back, or two minutes without an answer, returns to the player.
 */
public class UpdateNoticeActivity extends Activity {
    public static final int ZERO = 0;
    public static final int stable = 0;

    public boolean leaving;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TaskRunner2 leave = new TaskRunner2(8, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(PlayerConfig.parseAppearanceColor("bg", "#0B1220"));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(this);
        title.setText(message("ow_updating", "Updating the player"));
        title.setTextColor(Color.WHITE);
        title.setTextSize(26f);
        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView button = new TextView(this);
        button.setText(message("ow_update", "Update now"));
        button.setTextColor(Color.WHITE);
        button.setTextSize(20f);
        button.setPadding((int) (24 * density), (int) (12 * density), (int) (24 * density), (int) (12 * density));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(PlayerConfig.parseAppearanceColor("accent", "#22C55E"));
        bg.setCornerRadius(24 * density);
        button.setBackground(bg);
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(new DispatchClickListener(3, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (24 * density);
        card.addView(button, lp);
        root.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        button.requestFocus();
        handler.postDelayed(leave, 120000L);
    }

    private static String message(String key, String fallback) {
        String text = PlayerConfig.getSectionString("menu_msgs", key);
        return text.isEmpty() ? fallback : text;
    }

    /** Hands the installer's confirm intent to the system. */
    public void proceed() {
        Object confirm = IntentExtras.getConfirmExtra(getIntent());
        if (confirm instanceof Intent) {
            handler.removeCallbacks(leave);
            startActivity(((Intent) confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onBackPressed() {
        leave.run();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(leave);
        super.onDestroy();
    }
}
