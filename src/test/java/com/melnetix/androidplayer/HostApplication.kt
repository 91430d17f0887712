package com.melnetix.androidplayer

import android.provider.Settings

/**
 * The player's Application as Robolectric hosts it: a real device always has a boot count, which
 * Robolectric's settings lack, so it is set before the player's own onCreate runs.
 */
class HostApplication : Application() {
    override fun onCreate() {
        Settings.Global.putInt(contentResolver, Settings.Global.BOOT_COUNT, 1)
        super.onCreate()
    }
}
