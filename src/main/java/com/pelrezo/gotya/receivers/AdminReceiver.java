package com.pelrezo.gotya.receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator; the app is enabled while it is active. Its policies are in
 * res/xml/device_admin.xml.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
