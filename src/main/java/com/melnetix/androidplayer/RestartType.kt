/*
 * Possible causes of the current app start, chosen by RestartReason.
 */
package com.melnetix.androidplayer

enum class RestartType {
    FIRST_START,
    DEVICE_BOOT,
    APP_UPDATE,
    NORMAL,
    KILLED
}
