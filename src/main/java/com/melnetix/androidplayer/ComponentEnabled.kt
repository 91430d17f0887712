package com.melnetix.androidplayer

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Returns true if the component of this app has been enabled, false if it has been disabled, and
 * null if its state was never changed (the manifest's android:enabled then applies).
 */
fun isComponentEnabled(context: Context, cls: Class<*>): Boolean? =
    when (context.packageManager.getComponentEnabledSetting(ComponentName(context, cls))) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
        // COMPONENT_ENABLED_STATE_DISABLED_USER and DISABLED_UNTIL_USED fall to else and count as
        // disabled.
        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> null
        else -> false
    }

/**
 * For a class of this app, named with this context's package.
 */
fun setComponentEnabled(context: Context, cls: Class<*>, enabled: Boolean) {
    setComponentEnabled(context, ComponentName(context, cls), enabled)
}

/**
 * Enables or disables a component of this app. DONT_KILL_APP keeps the system from killing the
 * app, which it otherwise does when one of its components changes state.
 */
fun setComponentEnabled(context: Context, component: ComponentName, enabled: Boolean) {
    // Setting enabled back to false never restores DEFAULT; the state stays explicit, so
    // isComponentEnabled no longer returns null.
    val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    context.packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
}
