package net.ralnovik.lock4whatsapp.modules.dm;

import android.app.admin.DeviceAdminReceiver;

/**
 * Used to Lock the device
 */
public class LockDeviceAdminReceiver extends DeviceAdminReceiver {
}
