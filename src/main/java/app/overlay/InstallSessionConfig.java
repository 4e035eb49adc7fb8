package app.overlay;

import android.content.pm.PackageInstaller;

public abstract class InstallSessionConfig {
    /**
     * Asks the installer not to require user confirmation for this session.
     */
    public static void disableUserAction(PackageInstaller.SessionParams sessionParams) {
        sessionParams.setRequireUserAction(2);
    }
}
