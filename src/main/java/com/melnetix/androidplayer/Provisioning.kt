/*
 * On device-owner devices, sets up kiosk mode and, unless an app update is pending, the home
 * activity.
 */
package com.melnetix.androidplayer

import android.content.Context

fun provisionedDeviceSetup(context: Context) = with (context) {
    if (isDeviceOwner(this)) {
        setupKioskMode(this)
        if (!isAppUpdatePending(this))
            setHomeActivity(this)
    }
}
