package no.noviera.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import app.overlay.TaskRunner2;

/**
 * Runs in its own process: ends the player process named by the extra player_pid, then starts
 * MainActivity in a fresh task (TaskRunner2 kind 6) and ends its own process.
 */
public class RestartActivity extends Activity {
    public static final int REQUEST_CODE = 0;
    public static final int stable = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra("player_pid", 0);
        if (pid > 0 && pid != Process.myPid()) {
            Process.killProcess(pid);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new TaskRunner2(6, this), 500L);
    }
}
