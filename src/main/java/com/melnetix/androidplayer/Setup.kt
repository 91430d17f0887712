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

class Setup private constructor(
    private val context: Context,
) {
    companion object {
        // The global Setup instance.
        private var instance: Setup? = null

        // Returns the global Setup instance.
        fun getInstance(context: Context): Setup {
            if (instance == null) {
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
        if (status.value == SetupInProgress) {
            return
        }

        mainScope.launch {
            _status.value = SetupInProgress

            yield()

            val error = run()

            _status.value = if (error == null) SetupIdle else SetupFailed(error)
        }
    }

    // Skips the device setup.
    fun skip() {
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

        val config = readConfigFile(CONFIG_FILE) ?: return SetupError.CANNOT_READ_CONFIG_FILE

        // The path to the root directory is simply the parent of the setup config file on the removable USB drive.
        val rootDirPath = File(CONFIG_FILE).parentFile

        val devicePolicyManager = context.getDevicePolicyManager()
        val deviceAdminReceiver = ComponentName(context, AdminReceiver::class.java)

        val powerControl = getPowerControl(context)

        // If the "provision" key was specified and the app isn't the device owner yet,
        // then make the app the device owner.
        if (config.provision && !isDeviceOwner(context)) {
            if (!setDeviceOwner(deviceAdminReceiver)) {
                return SetupError.CANNOT_PROVISION_DEVICE
            }

            provisionedDeviceSetup(context)
        }

        // Allow screen capture, if the "screenCaptureEnabled" key was specified.
        if (config.screenCaptureEnabled) {
            if (grantScreenCapturePermission(context)) {
                AppLog.info("Enabling screen capture...")

                player.setScreenCaptureAllowed(true)
            }
        }

        config.timezone?.let { timezone ->
            setTimeZone(devicePolicyManager, deviceAdminReceiver, timezone)
        }

        // Uninstall any APK packages specified under the "uninstallPackages" key.
        for (pkg in config.uninstallPackages) {
            uninstallPackage(pkg)
        }

        // Install any APK files specified under the "installApkFiles" key.
        for (apkFile in config.installApkFiles) {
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
            disableImmersiveModeConfirmations()
        }

        // Configure and start TeamViewer, if its setup specification was included.
        if (config.teamViewer != null) {
            // Configure TeamViewer based on the keys specified under "teamViewer".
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
                suspendCoroutine<Unit> { }
            } else {
                AppLog.info("Device setup completed")
            }
        }

        return null
    }

    private fun isSetupCompleted(): Boolean {
        return preferences.getBoolean("setup_completed", false)
    }

    private fun setSetupCompleted() {
        val sharedPreferences = preferences.edit()
        sharedPreferences.putBoolean("setup_completed", true)
        sharedPreferences.apply()
    }

    init {
        if (!isSetupCompleted()) {
            _status.value = SetupPending
        }
    }}
