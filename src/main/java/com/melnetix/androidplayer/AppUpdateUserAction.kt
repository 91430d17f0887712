/*
 * Pairs an intent with the callback to run when accepted.
 */
package com.melnetix.androidplayer

import android.content.Intent

data class AppUpdateUserAction(
    val intent: Intent,
    val onAccept: () -> Unit,
)
