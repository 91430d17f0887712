/*
 * Holds one launchable app's package name, icon and display label.
 */
package com.melnetix.androidplayer.dialogs

import android.graphics.drawable.Drawable

internal data class AppInfo(
    val packageName: String,
    val icon: Drawable,
    val label: String
)
