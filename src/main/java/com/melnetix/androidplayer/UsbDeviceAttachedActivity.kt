package com.melnetix.androidplayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Started by the system for USB_DEVICE_ATTACHED, which also grants the app permission for the
 * device. It tells SerialPorts that the device can be used and finishes at once.
 */
class UsbDeviceAttachedActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sendBroadcast(Intent(ACTION_USB_DEVICE_READY))
        // Because the activity finishes in onCreate it never shows, so attaching a device does not
        // cover the player.
        finish()
    }
}

/**
 * Broadcast action string; the sender and receivers must use this exact value.
 */
const val ACTION_USB_DEVICE_READY = "com.melnetix.androidplayer.actions.USB_DEVICE_READY"
