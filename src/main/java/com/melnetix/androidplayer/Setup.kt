package com.melnetix.androidplayer

import android.content.ComponentName
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.yield
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import kotlin.coroutines.resume

/**
 * Process-wide singleton that drives device setup from the USB config file. Status starts as
 * SetupIdle and becomes SetupPending until setup is completed or skipped.
 */
class Setup private constructor(
    private val context: Context,
) {
    companion object {
        // The global Setup instance.
        private var instance: Setup? = null

        // Returns the global Setup instance.
        fun getInstance(context: Context): Setup {
            if (instance == null) {
                // Keeps the application context, because the instance lives for the whole process
                // and must not hold on to an Activity.
                instance = Setup(
                    context = context.applicationContext
                )
            }

            return instance!!
        }
    }

    // The main coroutine scope.
    private val mainScope = MainScope()

    // The global Player instance.
    private val player = Player.getInstance(context)

    // The setup shared preferences.
    private val preferences = context.getSharedPreferences("setup", Context.MODE_PRIVATE)

    // The private backing field for the `status` property.
    private val _status = MutableLiveData<SetupStatus>(SetupIdle)

    // The app's setup status, which can be observed.
    val status: LiveData<SetupStatus>
        get() = _status



    // Starts the device setup, unless it is already in progress.
    fun start() {
        // A running setup is never restarted. Status only shows SetupInProgress once the launched
        // coroutine has begun.
        if (status.value == SetupInProgress) {
            return
        }

        mainScope.launch {
            _status.value = SetupInProgress

            // Hands the main thread back once, so observers can show SetupInProgress before the
            // root commands start.
            yield()

            val error = run()

            // Failures in individual steps still end as SetupIdle; only the two SetupError cases
            // lead to SetupFailed.
            _status.value = if (error == null) SetupIdle else SetupFailed(error)
        }
    }

    // Skips the device setup.
    fun skip() {
        // Skipping is refused while setup is running. Otherwise it records completion, so
        // SetupPending is not shown again on later launches.
        if (status.value == SetupInProgress) {
            return
        }

        AppLog.info("Device setup skipped")

        _status.value = SetupIdle

        setSetupCompleted()
    }

    // Attempts to complete the device setup from operations specified in a file on a removable USB drive.
    private suspend fun run(): SetupError? {
        AppLog.info("Performing device setup...")

        // A missing or unparsable file aborts setup before the device is changed at all.
        val config = readConfigFile(CONFIG_FILE) ?: return SetupError.CANNOT_READ_CONFIG_FILE

        // The path to the root directory is simply the parent of the setup config file on the removable USB drive.
        val rootDirPath = File(CONFIG_FILE).parentFile

        val devicePolicyManager = context.getDevicePolicyManager()
        val deviceAdminReceiver = ComponentName(context, AdminReceiver::class.java)

        val powerControl = getPowerControl(context)

        // If the "provision" key was specified and the app isn't the device owner yet,
        // then make the app the device owner.
        if (config.provision && !isDeviceOwner(context)) {
            // Device owner must be set before the later DevicePolicyManager calls
            // (setGlobalSetting, setTimeZone, setApplicationRestrictions), which require it. A
            // failure here aborts the whole setup. If the app is already owner, this step and
            // provisionedDeviceSetup are skipped.
            if (!setDeviceOwner(deviceAdminReceiver)) {
                return SetupError.CANNOT_PROVISION_DEVICE
            }

            provisionedDeviceSetup(context)
        }

        // Allow screen capture, if the "screenCapture" key was specified.
        if (config.screenCaptureEnabled) {
            // If the grant fails, screen capture stays off and setup continues.
            if (grantScreenCapturePermission(context)) {
                AppLog.info("Enabling screen capture...")

                player.setScreenCaptureAllowed(true)
            }
        }

        config.timezone?.let { timezone ->
            setTimeZone(devicePolicyManager, deviceAdminReceiver, timezone)
        }

        // Uninstall any APK packages specified under the "uninstall" key.
        for (pkg in config.uninstallPackages) {
            // Results are ignored, so a failed uninstall or install is only logged. Because
            // uninstalls run first, a package listed in both ends up installed.
            uninstallPackage(pkg)
        }

        // Install any APK files specified under the "install" key.
        for (apkFile in config.installApkFiles) {
            // Paths are relative to the USB root, e.g. "apps/player.apk" becomes
            // "/mnt/usb_storage/apps/player.apk".
            val apkFilePath = File(rootDirPath, apkFile).toString()

            installApk(apkFilePath)
        }

        // Set the server URL, if specified.
        config.serverUrl?.let { serverUrl ->
            AppLog.info("Setting server URL to '$serverUrl'...")

            player.setServerUrlDeferred(serverUrl)
        }

        // Set the player ID, if specified.
        config.playerId?.let { playerId ->
            AppLog.info("Setting player ID to $playerId...")

            player.setPlayerIdDeferred(playerId)
        }

        // If the device was provisioned, then proceed to disable immersive mode confirmation prompts.
        if (config.provision) {
            // Runs whenever "provision" is set, even if the app was already device owner.
            disableImmersiveModeConfirmations()
        }

        // Configure and start TeamViewer, if its setup specification was included.
        if (config.teamViewer != null) {
            // Configure TeamViewer based on the keys specified under "teamviewer".
            configureTeamViewer(devicePolicyManager, deviceAdminReceiver, config.teamViewer)

            // Start TeamViewer.
            startTeamViewer(context)
        }

        // Preserve the fact that setup completed by setting a special key in shared preferences that indicates this.
        setSetupCompleted()

        // If the "provision" key was not specified, then we are done.
        if (!config.provision) {
            AppLog.info("Device setup completed")
        } else {
            // Otherwise, reboot the device.
            AppLog.info("Rebooting device...")

            // This sleep is intentional.
            delay(2000)

            // If `reboot` succeeds, then wait for the reboot without ever resuming.
            // If it fails, then still indicate that setup succeeded.
            if (powerControl.reboot()) {
                // The empty block never resumes, so this coroutine stays parked until the reboot
                // ends the process. Status stays SetupInProgress meanwhile, so start and skip are
                // refused.
                suspendCoroutine<Unit> { }
            } else {
                AppLog.info("Device setup completed")
            }
        }

        // Null means success, even if some optional steps failed and were only logged.
        return null
    }

    private fun isSetupCompleted(): Boolean {
        return preferences.getBoolean("setup_completed", false)
    }

    private fun setSetupCompleted() {
        val editor = preferences.edit()
        editor.putBoolean("setup_completed", true)
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        editor.apply()
    }

    /**
     * Must stay after the _status initializer, because Kotlin runs initializers and init blocks in
     * declaration order. setValue also requires the main thread, so the first getInstance call
     * must come from it.
     */
    init {
        if (!isSetupCompleted()) {
            _status.value = SetupPending
        }
    }}

/**
 * The setup file on the removable USB drive. A var only so that the host's tests can point it at a
 * file of their own; the app never changes it.
 */
internal var CONFIG_FILE = "/mnt/usb_storage/iGotchaSignage-Setup.json"

/**
 * Returns null when the file is missing, is not a JSON object, or fails to parse; every absent key
 * falls back to false, an empty list or null rather than failing.
 */
internal fun readConfigFile(path: String): SetupConfig? {
    val parser = Parser.default()
    try {
        // Klaxon's parse(String) reads the named file; a top-level array or any other non-object
        // value is rejected here.
        val json = parser.parse(path) as? JsonObject
                ?: throwError("Expecting JSON Object")

        val provision = json.boolean("provision") ?: false
        val autoUpdate = json.boolean("autoUpdate") ?: false
        val screenCapture = json.boolean("screenCapture") ?: false
        val timezone = json.string("timezone")
        val uninstall =
                json.array<String>("uninstall") ?: listOf<String>()
        val install = json.array<String>("install") ?: listOf<String>()
        val teamviewer = json.obj("teamviewer")
        // TeamViewer settings exist only when "configurationId" is present; "deviceName" may still
        // be null.
        val teamviewerConfig = teamviewer?.string("configurationId")?.let {
            SetupTeamViewerConfig(it, teamviewer.string("deviceName"))
        }
        val serverUrl = json.string("serverUrl")
        val playerId = json.string("playerId")
        return SetupConfig(
                provision,
                timezone,
                uninstall,
                install,
                teamviewerConfig,
                serverUrl,
                playerId,
                autoUpdate,
                screenCapture
        )
    } catch (ex: Exception) {
        AppLog.error("Cannot read setup configuration file: $ex")
    }
    return null
}

fun Context.getDevicePolicyManager() =
        getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

/**
 * Needs a rooted device because every step shells out through su; any failure is logged and
 * reported as false instead of thrown.
 */
suspend fun setDeviceOwner(admin: ComponentName): Boolean {
    try {
        AppLog.info("Setting device owner...")
        runCommand(
                arrayOf(
                        "su",
                        "root",
                        "dpm",
                        "set-device-owner",
                        admin.flattenToString()
                )
        )
        AppLog.info("Device owner successfully set")
        return true
    } catch (ex: Exception) {
        AppLog.error("Cannot set device owner: $ex")
    }
    return false
}

private suspend fun enableAccessibilityService(service: ComponentName): Boolean {
    try {
        AppLog.info("Enabling accessibility service...")
        runCommand(
                arrayOf(
                        "su",
                        "root",
                        "settings",
                        "put",
                        "secure",
                        "enabled_accessibility_services",
                        service.flattenToString()
                )
        )
        // The service list is written before the master switch so the switch turns on with the
        // service already listed; the list holds only this one service.
        runCommand(
                arrayOf("su", "root", "settings", "put", "secure", "accessibility_enabled", "1")
        )
        return true
    } catch (ex: Exception) {
        AppLog.error("Cannot enable accessibility service: $ex")
    }
    return false
}

/**
 * Allows the PROJECT_MEDIA app op for this package as root. Any failure is logged and reported as
 * false.
 */
suspend fun grantScreenCapturePermission(context: Context): Boolean {
    try {
        AppLog.info("Granting screen capture permission...")
        runCommand(
                arrayOf(
                        "su",
                        "root",
                        "appops",
                        "set",
                        context.packageName,
                        "PROJECT_MEDIA",
                        "allow"
                )
        )
        return true
    } catch (ex: Exception) {
        AppLog.error("Cannot grant screen capture permission: $ex")
    }
    return false
}

/**
 * Errors are logged and swallowed, so callers cannot tell whether the zone changed.
 */
suspend fun setTimeZone(dpm: DevicePolicyManager, admin: ComponentName, timezone: String) {
    try {
        AppLog.info("Setting time zone to '$timezone'...")
        // Disable automatic time zone first
        dpm.setGlobalSetting(admin, Settings.Global.AUTO_TIME_ZONE, "0")
        // The device policy time zone call exists only from API 28; before that the system
        // property is written as root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A false result is turned into an exception so it is logged by the same catch as
            // other failures.
            if (!dpm.setTimeZone(admin, timezone)) {
                throwError("Operation failed")
            }
        } else {
            // Older releases: set the system property as root
            runCommand(arrayOf("su", "root", "setprop", "persist.sys.timezone", timezone))
        }
    } catch (ex: Exception) {
        AppLog.error("Cannot set time zone: $ex")
    }
}

suspend fun uninstallPackage(packageName: String): Boolean {
    try {
        AppLog.info("Uninstalling '$packageName'...")
        runCommand(arrayOf("su", "root", "pm", "uninstall", packageName))
        AppLog.info("Package uninstalled")
        return true
    } catch (ex: Exception) {
        AppLog.error("Cannot uninstall package: $ex")
    }
    return false
}

suspend fun installApk(file: String): Boolean {
    try {
        AppLog.info("Installing '$file'...")
        // "-r" reinstalls over an existing package, so an app already present is updated rather
        // than rejected.
        runCommand(arrayOf("su", "root", "pm", "install", "-r", file))
        AppLog.info("Package installed")
        return true
    } catch (ex: Exception) {
        AppLog.error("Cannot install package: $ex")
    }
    return false
}

internal fun configureTeamViewer(
        dpm: DevicePolicyManager,
        admin: ComponentName,
        config: SetupTeamViewerConfig
) {
    AppLog.info("Configuring TeamViewer...")
    // Capacity 2 matches the at most two keys stored below.
    val bundle = Bundle(2)
    bundle.putString("ConfigurationID", config.configurationId)
    config.deviceName?.let { bundle.putString("partnerListDeviceName", it) }
    // Requires device or profile owner. Unlike the su helpers, an exception here is not caught and
    // reaches the caller.
    dpm.setApplicationRestrictions(
            admin,
            "com.teamviewer.host.market",
            bundle
    )
}

suspend fun startTeamViewer(context: Context) {
    val launchIntent =
            context.packageManager.getLaunchIntentForPackage(
                    "com.teamviewer.host.market"
            )
    AppLog.info("Starting TeamViewer...")
    // When TeamViewer is not installed, this returns without waiting for the player to come back.
    if (launchIntent == null) {
        AppLog.error("Cannot start TeamViewer: App not found")
        return
    }
    try {
        // The ready callback is installed before launching so it cannot miss TeamViewer becoming
        // ready; the finally clears it so a later callback never pulls the player forward after
        // this call returns.
        onTeamViewerReady { bringToFront(context) }
        context.startActivity(launchIntent)
        // Gives TeamViewer time to take the foreground first; without the pause the player may
        // still be resumed and waitAppInForeground would return before TeamViewer has shown.
        delay(2000)
        waitAppInForeground()
        AppLog.info("Player is back in the foreground")
    } finally {
        onTeamViewerReady(null)
    }
}

private fun bringToFront(context: Context) {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val tasks = manager.getAppTasks()
    // Only the first task of this app is moved; with no task nothing happens.
    tasks.firstOrNull()?.moveToFront()
}

// Suspends until the app process is resumed again
private suspend fun waitAppInForeground() {
    val lifecycle = ProcessLifecycleOwner.get().lifecycle
    var observer: LifecycleObserver? = null
    try {
        // The observer is registered inside the suspend block so it can resume this coroutine; the
        // finally removes it even on cancellation, so a later ON_RESUME never resumes a finished
        // continuation.
        suspendCoroutine<Unit> { cont ->
            observer = object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                fun onAppInForeground() {
                    // addObserver replays events up to the current state, so if the process is
                    // already resumed this fires at once.
                    cont.resume(Unit)
                }
            }
            lifecycle.addObserver(observer!!)
        }
    } finally {
        lifecycle.removeObserver(observer!!)
    }
}

/**
 * Marks the immersive mode confirmation as already seen, so the system's full-screen hint is not
 * shown.
 */
suspend fun disableImmersiveModeConfirmations(): Boolean {
    try {
        AppLog.info("Disabling immersive mode confirmations...")
        runCommand(
                arrayOf(
                        "su",
                        "root",
                        "settings",
                        "put",
                        "secure",
                        "immersive_mode_confirmations",
                        "confirmed"
                )
        )
        return true
    } catch (ex: Exception) {
        AppLog.error("Cannot disable immersive mode confirmations: $ex")
    }
    return false
}

/**
 * Returns Nothing so it can sit on the right of an elvis operator, as in readConfigFile.
 */
private fun throwError(message: String): Nothing {
    throw SetupException(message)
}
