package com.melnetix.androidplayer

import android.app.admin.DeviceAdminReceiver

/**
 * The app's device admin component. The device owner calls of the app (kiosk mode, app update,
 * NTP refresh, setup) name it as their admin; it needs no callbacks of its own.
 */
class AdminReceiver : DeviceAdminReceiver()
