package com.melnetix.androidplayer

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/**
 * Returns true if an accessibility service of this app is turned on, read from the same secure
 * setting that enableAccessibilityService (Setup.kt) writes: a ':'-separated list of services.
 */
fun isAccessibilityServiceEnabled(context: Context): Boolean {
    // The setting is null when no accessibility service has ever been turned on, which counts as
    // none enabled.
    val services = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    ) ?: return false

    return services.split(':').any {
        // A piece that is not a "package/class" name unflattens to null and never matches; any
        // service of this package counts.
        ComponentName.unflattenFromString(it)?.packageName == context.packageName
    }
}
