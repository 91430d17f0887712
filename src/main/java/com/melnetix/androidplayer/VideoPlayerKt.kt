@file:JvmName("VideoPlayerKt")

package com.melnetix.androidplayer

/**
 * Restarts the media codec system service.
 */
fun restartMediaCodecSystemService() {
    // Any failure, including denied property access, is swallowed, so callers get no signal
    // whether the restart worked.
    try {
        restartSystemService("vendor.media.omx")

        AppLog.info("Restarted media codec system service")
    } catch (ignore: Exception) {
    }
}

private fun restartSystemService(service: String) {
    // SystemProperties is reached by reflection because it is hidden from the public SDK.
    val systemPropertiesClass = Class.forName("android.os.SystemProperties")
    val setMethod = systemPropertiesClass.getDeclaredMethod("set", String::class.java, String::class.java)

    // Stop, then start, the init service through the ctl.stop and ctl.start properties.
    setMethod.invoke(systemPropertiesClass, "ctl.stop", service)
    setMethod.invoke(systemPropertiesClass, "ctl.start", service)
}
