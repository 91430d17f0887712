package com.melnetix.androidplayer

import android.content.Context

/**
 * Stops forwarding ADB to a remote host. ADB forwarding (ActionForwardAdb) is not available in this
 * version, so no forwarding is ever running: this only logs, like Player.forwardAdb and
 * Player.allowAdbKey do.
 */
@Suppress("UNUSED_PARAMETER")
fun stopForwardingAdb(context: Context) {
    // context is unused; the suppression above covers it.
    AppLog.warn("Remote access option not available for App Store Version")
}
