package no.noviera.player;

import android.app.admin.DeviceAdminReceiver;

/** Device-admin component; as device owner the player may grant itself location and set the location mode. */
public class NovieraDeviceAdmin extends DeviceAdminReceiver {
}
