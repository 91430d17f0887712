package com.melnetix.androidplayer

/**
 * Broadcast action string; the sender and receivers must use this exact value.
 */
const val ACTION_USB_DEVICE_READY = "com.melnetix.androidplayer.actions.USB_DEVICE_READY"
