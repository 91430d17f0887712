/*
 * Kinds of content work reported in progress; a check can switch to downloading partway.
 */
package com.melnetix.androidplayer

internal enum class PlayerContentProgressType {
    CHECKING_FOR_UPDATES,
    DOWNLOADING,
    VERIFYING
}
