/*
 * Three kiosk lock states whose string form is the lowercase name, so LOCKED prints "locked".
 */
package com.melnetix.androidplayer

enum class KioskLockStatus {
    LOCKED,
    UNLOCKED,
    UNAVAILABLE,
    ;

    override fun toString(): String =
        when (this) {
            LOCKED -> "locked"
            UNLOCKED -> "unlocked"
            UNAVAILABLE -> "unavailable"
        }
}
