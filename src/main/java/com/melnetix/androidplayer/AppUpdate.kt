package com.melnetix.androidplayer

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

/**
 * Ten seconds, applied separately to connecting and to each read.
 */
private const val HTTP_TIMEOUT = 10 * 1000

/**
 * Mutex to ensure we can't update the app from multiple threads at once.
 */
private val semaphore = Semaphore(permits = 1)

/**
 * List of observers who want to be notified of "package replaced" Android events.
 */
internal val packageReplacedObservers: MutableList<PackageReplacedObserver> = mutableListOf()

/**
 * Downloads the specified app update APK file from the given URL and installs it.
 *
 * If the update succeeds, the app is replaced and restarted by the system. Otherwise the error is
 * logged, the installer session is abandoned and the function returns.
 *
 * Arguments:
 *   url: HTTP address of the APK file to download.
 *   md5: Optional MD5 checksum of the file. If specified, the file won't be installed unless its
 *     checksum matches this value.
 *   onUserActionRequired: Callback for the user to install the app with.
 */
suspend fun updateApp(
    context: Context,
    url: String,
    md5: String? = null,
    onUserActionRequired: (AppUpdateUserAction) -> Unit = {}
) {
    withContext(Dispatchers.IO) {
        // Acquired outside the try so release runs only after a successful acquire; a second
        // caller waits instead of failing.
        semaphore.acquire()

        try {
            val session = createInstallerSession(context)

            try {
                downloadApk(session, url, md5)
                install(session, context, onUserActionRequired) // If successful, this never returns!
            } catch (e: Exception) {
                AppLog.error("Cannot update app: $e")
            } finally {
                // Runs only on failure, because a successful install never returns; abandoning
                // discards the partly written or rejected session.
                session.abandon()
            }
        } finally {
            semaphore.release()
        }
    }
}

/**
 * Returns true if a restart after an app update has been prepared and not yet cleared.
 */
fun isAppUpdatePending(context: Context) =
    isComponentEnabled(context, MyPackageReplacedReceiver::class.java) ?: false

/**
 * Starts the activity the update app process asks the user to go through (the installer's
 * confirmation) and returns whether the update app process should continue.
 */
internal fun performAppUpdateUserAction(context: Context, intent: Intent): Boolean =
    try {
        // Copied with NEW_TASK because the context may not be an activity.
        context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        AppLog.error("Cannot start app update user action: $e")
        false
    }

/**
 * Cleans up all "app update" IO sessions the app has created.
 */
fun cleanUpAppUpdateSessions(context: Context) {
    val installer = context.packageManager.packageInstaller

    // Only sessions this app created are listed, for example ones left open by an earlier run that
    // was killed mid-update.
    for (session in installer.mySessions) {
        try {
            installer.abandonSession(session.sessionId)
        } catch (e: SecurityException) {
            // Sessions that can't be abandoned are skipped.
        }
    }
}

/**
 * Call this to clean up automatic app restart after an app update if necessary.
 *
 * If an app update is pending and the app isn't the device owner, the changes made by
 * prepareRestartAfterAppUpdate are undone.
 */
fun cleanUpAppUpdateAfterActivityRestart(context: Context) {
    if (isAppUpdatePending(context)) {
        // Device owners keep the prepared restart and home activity.
        if (!isDeviceOwner(context)) {
            clearRestartAfterAppUpdate(context)
        }
    }
}

/**
 * Returns true if the current app has the permission necessary to update itself. This version
 * never has it.
 */
fun hasPermissionForAppUpdate(context: Context): Boolean {
    AppLog.warn("App update option not available for App Store Version")
    return false
}

/**
 * Returns true if the current app can update itself without asking the user.
 */
fun canUpdateAppSilently(context: Context) =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isDeviceOwner(context)

private fun createInstallerSession(context: Context): PackageInstaller.Session {
    val installer = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
        setAppPackageName(context.packageName)
    }
    return installer.openSession(installer.createSession(params))
}

@Throws(Exception::class) // HTTP errors, broken connection, file errors, etc.
private fun downloadApk(session: PackageInstaller.Session, url: String, md5: String?) {
    AppLog.info("Downloading app update...")

    val connection = openHttpURLConnection(url)

    try {
        connection.connect()

        // contentLength is -1 when the server sends no length, which openWrite treats as unknown
        // size.
        session.openWrite("example-android-player.apk", 0, connection.contentLength.toLong()).use { out ->
            connection.inputStream.use { input ->
                copyToAndVerifyMd5(input, out, md5)
            }

            // Flushes the written bytes to storage before the stream closes and the session is
            // committed.
            session.fsync(out)
        }
    } finally {
        connection.disconnect()
    }
}

/**
 * Copies bytes from the given stream to the given output stream and returns the number of bytes
 * copied. Also calculates the MD5 checksum of the data and makes sure it matches the given one, if
 * any.
 *
 * Returns: Number of bytes copied.
 *
 * Throws:
 *   - MD5 checksum validation failed.
 *   - IOException: Read, write or other file/stream error.
 */
@Throws(Exception::class)
private fun copyToAndVerifyMd5(input: InputStream, out: OutputStream, expectedMd5: String?): Long {
    if (expectedMd5 == null) {
        return input.copyTo(out)
    }

    val md = MessageDigest.getInstance("MD5")
    // The digest is computed while copying, so the data is read only once; a mismatch throws after
    // writing, and the caller then abandons the session.
    val bytesCopied = DigestInputStream(input, md).copyTo(out)
    val md5 = md.digest()

    // Case is ignored, so upper- or lower-case expected values both match.
    if (!md5.toHexString().equals(expectedMd5, true)) {
        throw Exception("MD5 validation failed")
    }

    return bytesCopied
}

private suspend fun install(
    session: PackageInstaller.Session,
    context: Context,
    onUserActionRequired: (AppUpdateUserAction) -> Unit
): Nothing {
    AppLog.info("Installing app update...")

    // Receives the error that ends the installation attempt.
    val result = CompletableDeferred<Exception>()

    // After 60 seconds without a final status, the attempt ends with a "Timed out" failure.
    val timeout = Timer(60 * 1000L) { result.complete(Exception("Timed out")) }

    // Random suffix keeps the action unique for this installation attempt.
    val action = "com.example.androidplayer.updateApk/${UUID.randomUUID()}"
    // Mutable so the installer can fill its status extras into this intent; request code 0 is
    // enough because the action is already unique.
    val pendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(action).setPackage(context.packageName),
        PendingIntent.FLAG_MUTABLE
    )

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Null when the broadcast has no extras, which falls through to the failure branch
            // below.
            val status = intent.extras?.getInt(PackageInstaller.EXTRA_STATUS)

            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                AppLog.info("App update needs to be accepted")
                // While the user decides, no timeout runs and the restart preparations are undone;
                // both are set up again only when the action is accepted.
                timeout.stop() // Do this first!
                clearRestartAfterAppUpdate(context)

                val userActionIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                onUserActionRequired(AppUpdateUserAction(userActionIntent) {
                    AppLog.info("App update accepted")

                    prepareRestartAfterAppUpdate(context)
                    timeout.start()
                })
            } else {
                // Every other status ends the attempt; the installer's message, possibly null,
                // becomes the exception text.
                result.complete(Exception(intent.extras?.getString(PackageInstaller.EXTRA_STATUS_MESSAGE)))
            }
        }
    }

    // Registered before commit so no status broadcast can arrive unheard.
    context.registerReceiver(receiver, IntentFilter(action))

    try {
        workaroundForGooglePlay(context)
        // Must happen before commit: a successful install replaces the process, so no code after
        // commit runs on success.
        prepareRestartAfterAppUpdate(context)
        session.commit(pendingIntent.intentSender)
        timeout.start()

        // Successful app updates never finish. (The app is just restarted by Android.)
        throw result.await() // Unsuccessful app updates always finish.
    } finally {
        context.unregisterReceiver(receiver)
        // Reached only when the attempt failed, so the prepared restart must not linger.
        clearRestartAfterAppUpdate(context)
    }
}

/**
 * On devices older than Android O where the app can update itself silently, tries to turn off the
 * "install from unknown sources" secure setting. Failures are only logged.
 */
private fun workaroundForGooglePlay(context: Context) {
    // Only below Android O, and only when the app can update silently.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && canUpdateAppSilently(context)) {
        try {
            val policy = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val me = ComponentName(context, AdminReceiver::class.java)

            @Suppress("DEPRECATION")
            policy.setSecureSetting(me, Settings.Secure.INSTALL_NON_MARKET_APPS, "0")
        } catch (e: Exception) { // SecurityException, IllegalStateException
            AppLog.warn("Cannot turn off \"Allow installation from unknown sources\": $e")
        }
    }
}

@Throws(IOException::class)
private fun openHttpURLConnection(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
    connectTimeout = HTTP_TIMEOUT
    readTimeout = HTTP_TIMEOUT
}

/**
 * Call this before upgrading the app, to make sure it's restarted after the upgrade.
 */
internal fun prepareRestartAfterAppUpdate(context: Context) {
    setComponentEnabled(context, MyPackageReplacedReceiver::class.java, true)

    // Flag the reason so that when the app starts up, it knows it restarted due to an app update.
    RestartReason.flagAppUpdate()

    // The home activity is switched only for a device owner, and clearRestartAfterAppUpdate
    // restores it under the same condition.
    if (isDeviceOwner(context)) {
        setHomeActivity(context, ComponentName(context, AppUpdatePendingActivity::class.java))
    }
}

/**
 * Clean up all changes made by prepareRestartAfterAppUpdate.
 */
internal fun clearRestartAfterAppUpdate(context: Context) {
    setComponentEnabled(context, MyPackageReplacedReceiver::class.java, false)
    RestartReason.clearAppUpdate()

    if (isDeviceOwner(context)) {
        setHomeActivity(context)
    }
}
