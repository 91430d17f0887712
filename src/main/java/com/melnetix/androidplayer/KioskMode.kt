/*
 * Turns the app into a device-owner kiosk. It gives the app lock task rights, applies device
 * policies and user restrictions, makes this app's launcher the persistent home screen and hides
 * other launchers. setupKioskMode and setHomeActivity prepare the device, while lockKiosk and
 * unlockKiosk switch the locked state on and off and pass the power button state on to the Knox
 * helpers. allowSystemUiOnKiosk adds the system UI package to the lock task allowlist for a while,
 * and the file-level timer field is shared so that a new call replaces a pending revert. Most
 * calls go through DevicePolicyManager with the AdminReceiver component as admin, so they need the
 * app to hold that admin role.
 */
package com.melnetix.androidplayer

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ComponentInfo
import android.os.BatteryManager
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

/**
 * Fully qualified class name that the one-argument setHomeActivity turns into a component inside
 * this app's package.
 */
const val HOME_ACTIVITY =
    "com.melnetix.androidplayer.LauncherActivity"

/**
 * Timer that reverts the system UI allowance. It is kept so a later allowSystemUiOnKiosk call can
 * stop it first, and it is set back to null once it fires.
 */
private var allowSystemUiTimer: Timer? = null

fun setupKioskMode(context: Context) {
    // device owner status is queried but not enforced here
    isDeviceOwner(context)

    val adminReceiver =
        ComponentName(context, AdminReceiver::class.java)
    val devicePolicyManager = getDevicePolicyManager(context)

    // allow this app to use lock task
    devicePolicyManager.setLockTaskPackages(adminReceiver, arrayOf(context.packageName))

    // lock down the device a bit
    devicePolicyManager.addUserRestriction(adminReceiver, UserManager.DISALLOW_ADD_USER)

    // Keyguard disabling, runtime permission grants and the stay-on helper all need API 23, so
    // older devices skip this block.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // always on
        keepScreenOnWhilePluggedIn(devicePolicyManager, adminReceiver)

        // disable the lock screen
        devicePolicyManager.setKeyguardDisabled(adminReceiver, true)

        // grant location permission
        devicePolicyManager.setPermissionGrantState(
            adminReceiver,
            context.packageName,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
        )

        // allow reading external data
        devicePolicyManager.setPermissionGrantState(
            adminReceiver,
            context.packageName,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
        )
    }

    // enable auto install of certs
    setComponentEnabled(context, CertInstaller::class.java, true)

    // NovaStar devices are detected by their launcher package, and the three vendor services are
    // then started one after another.
    if (isNovaStarDevice(context)) {
        // allow novastar device settings
        AppLog.info("Starting Novastar Services...")
        startSystemSdkService(context)
        startSystemSettingService(context)
        startSystemScreenService(context)
    }
}

/**
 * Builds the component from HOME_ACTIVITY in this app's package and hands it to the two-argument
 * overload.
 */
fun setHomeActivity(context: Context) {
    val activity = ComponentName(
        context,
        HOME_ACTIVITY
    )

    // enable the activity
    setHomeActivity(context, activity)
}

/**
 * Switches the home screen. It disables this app's previous home activity if that differs, enables
 * the new one, registers it as the persistent MAIN/HOME/DEFAULT handler, and hides other launchers
 * only after setup has finished.
 */
fun setHomeActivity(context: Context, activity: ComponentName) {
    // device owner status is queried but not enforced here
    isDeviceOwner(context)

    val adminReceiver =
        ComponentName(context, AdminReceiver::class.java)

    // start disabling the home activity we used to have set
    val oldActivity = resolveHomeActivity(context)
    // Because resolveHomeActivity limits the query to this package, a non-null result is always
    // this app's own component. Skipping the identical component avoids turning off the activity
    // that is enabled next.
    if (oldActivity != null) {
        val isThis = oldActivity.packageName == context.packageName
        val isSame = oldActivity == activity
        if (isThis && !isSame) {
            setComponentEnabled(context, oldActivity, false)
        }
    }

    // enable the activity
    setComponentEnabled(context, activity, true)
    // set preferred home
    setPreferredHomeActivity(context, adminReceiver, activity)

    // for device owner - just remove access to home screens
    if (!deviceSetupCompleted(context)) return
    // This is reached only when deviceSetupCompleted is true, meaning no setup wizard package
    // still answers the HOME intent.
    disableOtherHomeActivities(context, adminReceiver)
}

/**
 * True when this package is the device owner.
 */
fun isDeviceOwner(context: Context): Boolean =
    getDevicePolicyManager(context).isDeviceOwnerApp(context.packageName)

/**
 * Enters kiosk mode: it disables the status bar on API 23+, blocks new system windows, starts lock
 * task on the activity, and only then asks Knox to disable the power button.
 */
fun lockKiosk(activity: AppCompatActivity) {
    // lock permission is queried but not enforced here
    canLockKiosk(activity)

    val context = activity.applicationContext
    val adminReceiver =
        ComponentName(context, AdminReceiver::class.java)
    val devicePolicyManager = getDevicePolicyManager(context)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        devicePolicyManager.setStatusBarDisabled(adminReceiver, true)
    // prevent system dialogs from being opened
    devicePolicyManager.addUserRestriction(adminReceiver, UserManager.DISALLOW_CREATE_WINDOWS)

    // If starting lock task throws, unlockKiosk undoes the status bar and window restriction, and
    // the power button is left unchanged.
    try {
        activity.startLockTask()
    }
    catch (e: Exception) {
        AppLog.error("Cannot lock kiosk: $e")
        unlockKiosk(activity)
        return
    }

    // This line is reached only after lock task has started. The Knox code stores the flag and
    // applies it asynchronously.
    setPowerButtonDisabled(context, true)
}

/**
 * Reverses lockKiosk step by step, and also serves as its rollback when startLockTask fails.
 */
fun unlockKiosk(activity: AppCompatActivity) {
    // lock permission is queried but not enforced here
    canLockKiosk(activity)

    val context = activity.applicationContext
    val adminReceiver =
        ComponentName(context, AdminReceiver::class.java)
    val devicePolicyManager = getDevicePolicyManager(context)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        devicePolicyManager.setStatusBarDisabled(adminReceiver, false)

    devicePolicyManager.clearUserRestriction(adminReceiver, UserManager.DISALLOW_CREATE_WINDOWS)

    // Failures are ignored so the power button is still re-enabled, for example when this runs as
    // a rollback and lock task never started.
    try {
        activity.stopLockTask()
    }
    catch (e: Exception) {
    }

    setPowerButtonDisabled(context, false)
}

/**
 * Both checks must pass. A package that is allowed for lock task but is not the device owner
 * returns false.
 */
fun canLockKiosk(context: Context): Boolean {
    val devicePolicyManager = getDevicePolicyManager(context)
    val lockTaskPermitted = devicePolicyManager.isLockTaskPermitted(context.packageName)
    if (!lockTaskPermitted) return false

    val deviceOwner = devicePolicyManager.isDeviceOwnerApp(context.packageName)
    if (!deviceOwner)
        return false

    return true
}

/**
 * Scans the full installed application list on every call and matches the vendor launcher package
 * exactly.
 */
fun isColorLightDevice(context: Context): Boolean {
    return context.packageManager.getInstalledApplications(0).any { it.packageName == "com.color.home" }
}

fun isNovaStarDevice(context: Context): Boolean {
    return context.packageManager.getInstalledApplications(0).any { it.packageName == "com.nova.launcher" }
}

fun isLEDControllerDevice(context: Context): Boolean =
    isColorLightDevice(context) || isNovaStarDevice(context)

/**
 * Lets the system UI appear under lock task for timeout milliseconds. Calling again stops the
 * earlier timer and stores a new one, so the revert is tied to the latest call.
 */
fun allowSystemUiOnKiosk(context: Context, timeout: Long) {
    if (!canLockKiosk(context))
        return

    val adminReceiver =
        ComponentName(context, AdminReceiver::class.java)
    val devicePolicyManager = getDevicePolicyManager(context)

    // Integer division, so 1500 is logged as 1 second and 999 as 0.
    AppLog.info("Allowing system UI for ${timeout/1000} seconds...")

    // allow system UI in kiosk mode
    devicePolicyManager.setLockTaskPackages(adminReceiver,
        arrayOf(context.packageName, "com.android.systemui")
    )

    // reset timer, if any
    allowSystemUiTimer?.stop()

    // create timer to remove allow
    allowSystemUiTimer = Timer(timeout, true) {
        // not allowing anymore
        devicePolicyManager.setLockTaskPackages(adminReceiver,
            arrayOf(context.packageName)
        )
        // Clearing the field means the next call has no finished timer to stop.
        allowSystemUiTimer = null
        AppLog.info("No longer allowing system UI")
    }
}

/**
 * The explicit package makes the service intent explicit. Recent Android versions reject implicit
 * intents passed to startService.
 */
private fun startSystemSdkService(context: Context) {
    val intent = Intent("com.nova.system.SERVICE")
        .setPackage("com.nova.androidsystemsdk")
    context.startService(intent)
}

private fun startSystemScreenService(context: Context) {
    val intent = Intent("nova.priv.terminal.screen.ScreenService")
        .setPackage("nova.priv.terminal.screen")
    context.startService(intent)
}

private fun startSystemSettingService(context: Context) {
    val intent = Intent("nova.priv.terminal.syssetting.MainService")
        .setPackage("nova.priv.terminal.syssetting")
    context.startService(intent)
}

private fun getDevicePolicyManager(context: Context) : DevicePolicyManager =
    context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

/**
 * Returns the activity in this package that answers MAIN with HOME and DEFAULT, or null when none
 * is enabled.
 */
private fun resolveHomeActivity(context: Context) : ComponentName? {
    val intent = Intent(Intent.ACTION_MAIN)
    intent.addCategory(Intent.CATEGORY_DEFAULT)
    intent.addCategory(Intent.CATEGORY_HOME)
    intent.setPackage(context.packageName)
    return intent.resolveActivity(context.packageManager)
}

/**
 * A persistent preferred activity stays the default HOME handler across reboots, with no chooser,
 * until the admin clears it.
 */
private fun setPreferredHomeActivity(context: Context, adminReceiver: ComponentName, activity: ComponentName) {
    val devicePolicyManager = getDevicePolicyManager(context)
    val filter = IntentFilter(Intent.ACTION_MAIN)
    filter.addCategory(Intent.CATEGORY_DEFAULT)
    filter.addCategory(Intent.CATEGORY_HOME)

    devicePolicyManager.addPersistentPreferredActivity(
        adminReceiver,
        filter,
        activity
    )
}

// setup is considered complete when no setup wizard provides a home activity
private fun deviceSetupCompleted(context: Context): Boolean {
    val setupWizardPackages = listOf(
        "com.google.android.setupwizard",
        "com.sec.android.app.SecSetupWizard"
    )
    return !getHomeActivities(context).any { setupWizardPackages.contains(it.packageName) }
}

/**
 * Hides every HOME handler package except this app, the settings apps and the LED controller
 * launchers. Hiding works on whole packages, and the FallbackHome exception is matched only by
 * class name, in any package.
 */
private fun disableOtherHomeActivities(context: Context, adminReceiver: ComponentName) {
    val devicePolicyManager = getDevicePolicyManager(context)
    for (otherActivity in getHomeActivities(context)) {
        if (otherActivity.packageName != context.packageName
            && otherActivity.packageName != "com.android.settings" // Android settings
            && otherActivity.packageName != "com.android.tv.settings" // Android TV settings
            && otherActivity.packageName != "com.nova.launcher" // Whitelist novastar launcher
            && otherActivity.packageName != "com.color.home"    // Whitelist colorlight launcher
            && otherActivity.className != "com.color.c1s.web.app.FallbackHome"
        ) {
            devicePolicyManager.setApplicationHidden(adminReceiver, otherActivity.packageName, true)
        }
    }
}

/**
 * queryIntentActivities(Intent, int) is deprecated on newer APIs. Flags 0 means the results are
 * not limited to handlers that declare DEFAULT.
 */
@Suppress("DEPRECATION")
private fun getHomeActivities(context: Context) : List<ComponentName> {
    val intent = Intent(Intent.ACTION_MAIN)
    intent.addCategory(Intent.CATEGORY_HOME)

    return context.packageManager.queryIntentActivities(intent, 0).map {
        it.activityInfo.componentName()
    }
}

/**
 * The setting is a bitmask of charging sources. Only AC and USB are set, so wireless charging does
 * not keep the screen on.
 */
@RequiresApi(Build.VERSION_CODES.M)
private fun keepScreenOnWhilePluggedIn(dpm: DevicePolicyManager, admin: ComponentName) {
    // 1=ac, 2=usb (3=ac+usb)
    val prop = (BatteryManager.BATTERY_PLUGGED_AC
            or BatteryManager.BATTERY_PLUGGED_USB)
    dpm.setGlobalSetting(
        admin,
        Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
        prop.toString()
    )
}

/**
 * ComponentInfo.name holds the fully qualified class name, so together with the package it
 * identifies the activity.
 */
private fun ComponentInfo.componentName(): ComponentName =
    ComponentName(packageName, name)
