/*
 * Hosts the full-screen player. It finds its views, hands the Player from Player.getInstance its
 * callbacks for screenshots and browser actions, and mirrors the player's observable state onto
 * the views and the system: loading progress, errors, orientation, screen layout, kiosk and
 * watchdog flags. Touches feed an unlock gesture detector that asks for a PIN. A correct PIN opens
 * the otherwise locked drawer, which closes after a timer unless the user keeps interacting.
 * Lifecycle callbacks decide whether content may play, and a timer brings the activity back while
 * another app covers it; the same activity also serves the telnet console's operations and the
 * setup dialogs' results.
 */
package com.melnetix.androidplayer

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.system.Os
import android.system.OsConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import com.melnetix.androidplayer.dialogs.ConfirmSetupFragment
import com.melnetix.androidplayer.dialogs.ConfirmSetupFragmentListener
import com.melnetix.androidplayer.dialogs.PlayerSetupFragment
import com.melnetix.androidplayer.dialogs.PlayerSetupFragmentListener
import com.melnetix.androidplayer.dialogs.ProgressFragment
import com.melnetix.androidplayer.dialogs.SetupErrorFragment
import com.melnetix.androidplayer.dialogs.SetupErrorFragmentListener
import com.melnetix.androidplayer.dialogs.UnlockPinFragment
import com.melnetix.androidplayer.dialogs.UnlockPinFragmentListener
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Delay given to the timer that runs while the activity is stopped and brings it back to the
 * front.
 */
const val BRING_TO_FRONT_DELAY = 30000L
/**
 * Delay after which an open drawer closes on its own; each user interaction restarts the count
 * through onUserInteraction.
 */
const val CLOSE_SIDEBAR_DELAY = 30000L
/**
 * PIN compared in onUnlockPinSubmitted before the drawer is opened.
 */
const val SECRET_UNLOCK_PIN = "1920"

/**
 * The port the telnet console listens on.
 */
private const val TELNET_PORT = 2323

/**
 * Request codes that route permission and screen-capture results back to the matching handler.
 */
private const val REQUEST_PERMISSIONS = 1
private const val REQUEST_SCREEN_CAPTURE = 2

/**
 * The player's start: shows the content the Player schedules, with the browser, the log list and
 * the sidebar (opened by the unlock gesture and PIN) above it.
 */
class PlayerActivity : AppCompatActivity(), SidebarMenuFragmentListener, SettingsFragmentListener,
    PlayerSetupFragmentListener, UnlockPinFragmentListener, ConfirmSetupFragmentListener,
    SetupErrorFragmentListener, TelnetOps {

    /**
     * Internal so that CloseDrawerOnTimer can close the drawer from outside the class.
     */
    internal lateinit var drawerLayout: DrawerLayout
    private lateinit var rotatingLayout: RotatingLayout
    private lateinit var playerView: PlayerView
    private lateinit var browserView: BrowserView
    private lateinit var logView: LogRecyclerView
    private lateinit var loadingView: View
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingError: TextView
    private lateinit var offlineIndicator: View

    /**
     * Assigned in onCreate; the observers, callbacks and lifecycle methods below all expect
     * onCreate to have run.
     */
    private lateinit var player: Player
    private lateinit var setup: Setup
    private lateinit var screenCapture: ScreenCapture
    private lateinit var systemUiVisibilitySetter: SystemUiVisibilitySetter
    /**
     * Stays null when the port could not be opened, and the console is then unavailable for this
     * activity.
     */
    private var telnetServer: TelnetServer? = null
    /**
     * Pending result of the permission request in flight; completed and cleared by
     * onRequestPermissionsResult.
     */
    private var permissionResult: CompletableDeferred<BooleanArray>? = null
    /**
     * True between onResume and onPause; one of the two conditions checked in updatePlayEnabled.
     */
    private var isInFront = false

    /**
     * Fed every touch from dispatchTouchEvent; shows the PIN dialog when it recognises the unlock
     * gesture.
     */
    private val unlockGestureDetector = UnlockGestureDetector { showDialog(UnlockPinFragment.newInstance(), "unlock_pin_dialog") }
    private val closeDrawerTimer = Timer(CLOSE_SIDEBAR_DELAY, onTimeout = CloseDrawerOnTimer(this))
    /**
     * ResetTimerAndBringToFront calls reset on this timer before bringing the activity forward, so
     * it keeps firing each delay while the activity stays stopped.
     */
    private val bringToFrontTimer = Timer(BRING_TO_FRONT_DELAY, onTimeout = ResetTimerAndBringToFront(this))
    /**
     * Resets itself before each heartbeat, so it keeps firing every HEARTBEAT_PERIOD until auto
     * restart is switched off.
     */
    private val heartbeatTimer = Timer(HEARTBEAT_PERIOD) { timer ->
        timer.reset()
        sendHeartbeat(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared at every creation and set again in onDestroy only when the activity is
        // finishing, so a run that ends any other way leaves the flag cleared.
        RestartReason.clearCleanShutdown()
        cleanUpAppUpdateAfterActivityRestart(this)
        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        drawerLayout = findViewById(R.id.drawer_layout)
        rotatingLayout = findViewById(R.id.rotating_layout)
        playerView = findViewById(R.id.player_view)
        browserView = findViewById(R.id.browser_view)
        logView = findViewById(R.id.log_view)
        loadingView = findViewById(R.id.loading_view)
        loadingProgress = findViewById(R.id.loading_progress)
        loadingError = findViewById(R.id.loading_error)
        offlineIndicator = findViewById(R.id.offline_indicator)

        // Player and Setup come from getInstance, while ScreenCapture and the UI visibility setter
        // are created for this activity.
        player = Player.getInstance(this)
        setup = Setup.getInstance(this)
        screenCapture = ScreenCapture(this)
        systemUiVisibilitySetter = SystemUiVisibilitySetter(window.decorView)
        // Immersive sticky full screen: the status and navigation bars stay hidden and only
        // reappear briefly after an edge swipe.
        systemUiVisibilitySetter.set(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LOW_PROFILE
        )

        logView.adapter = LogAdapter(AppLog.logBuffer)
        // On recreation the fragment manager restores the sidebar fragment itself, so the menu is
        // only added on a fresh start.
        if (savedInstanceState == null) showSidebarMenu()
        // The drawer opens only through the unlock PIN, never by a swipe from the edge.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // While open, the drawer is unlocked so it can be swiped shut, and the auto-close timer
        // runs. On close it is locked again, and the sidebar returns to the menu so that a
        // settings page left open is not shown the next time.
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                closeDrawerTimer.start()
            }

            override fun onDrawerClosed(drawerView: View) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                closeDrawerTimer.stop()
                showSidebarMenu()
            }
        })

        browserView.portalDir = player.getPortalDir()
        browserView.setOnOccludingChanged { updatePlayEnabled() }
        // Both views ask for runtime permissions through the suspending helper, which waits until
        // onRequestPermissionsResult completes its deferred.
        browserView.setOnPermissionRequest { requestPermissionsAndWait(it) }
        playerView.setOnPermissionRequest { requestPermissionsAndWait(it) }

        // Hands the player the views and actions it needs; onDestroy replaces each of these with a
        // value that does not refer to this activity.
        player.setChannelDisplay(playerView.channelDisplay)
        player.setTakeScreenshotCallback { scale -> takeScreenshot(scale) }
        player.setBrowserTriggerCallback { page -> browserView.open(page, interactive = true) }
        player.setBrowserClearMemoryCacheCallback { browserView.clearMemoryCache() }

        // Each loading observer sets its own view's visibility first, because updateLoadingView
        // derives the container from the two children; a total of zero or less makes the bar
        // indeterminate.
        player.loadingProgress.observe(this) { progress ->
            loadingProgress.visibility = if (progress != null) View.VISIBLE else View.GONE
            progress?.let {
                loadingProgress.isIndeterminate = it.total <= 0
                loadingProgress.setProgressLong(it.current, it.total)
            }
            updateLoadingView()
        }
        player.loadingError.observe(this) { error ->
            loadingError.visibility = if (error != null) View.VISIBLE else View.GONE
            error?.let {
                // An id that parses as an integer, such as "1234", gets the invalid-id message;
                // any other id, such as "abc-1", gets the not-connected message.
                val isPlayerID = player.playerId.value?.toIntOrNull() != null
                loadingError.setText(loadingErrorStringRes(it, isPlayerID))
            }
            updateLoadingView()
        }
        player.browserConfig.observe(this) { config ->
            browserView.setBrowserConfig(config)
            // The browser opens by itself only when the config explicitly asks for launch at
            // startup; a null config never opens it.
            if (config?.launchAtStartup == true) browserView.open()
        }
        player.screenOrientation.observe(this) { orientation -> setScreenOrientation(orientation) }
        // Size, position and the LED flag all feed one layout computation, so a change to any of
        // them recomputes the whole layout.
        player.screenSize.observe(this) { updateScreenLayout() }
        player.screenPosition.observe(this) { updateScreenLayout() }
        player.isLEDScreenEnabled.observe(this) { updateScreenLayout() }
        // Only a true value acts; false does not lock the kiosk again.
        player.forceKioskUnlock.observe(this) { force -> if (force) unlockKiosk(this) }
        player.showOfflineIndicator.observe(this) { show ->
            offlineIndicator.visibility = if (show) View.VISIBLE else View.GONE
        }
        // Disallowing revokes any held capture permission. Allowing asks for permission only when
        // none is held, and the answer arrives in onActivityResult.
        player.isScreenCaptureAllowed.observe(this) { allowed ->
            if (!allowed) screenCapture.revokePermission()
            else if (!screenCapture.hasPermission()) screenCapture.requestPermission(this, REQUEST_SCREEN_CAPTURE)
        }
        player.isAutoRestartEnabled.observe(this) { enabled ->
            if (enabled) {
                startWatchdog(this)
                heartbeatTimer.start()
            } else {
                heartbeatTimer.stop()
                stopWatchdog(this)
            }
        }

        setup.status.observe(this) { status -> onSetupStatusChanged(status) }
        // The confirm dialog appears only on a fresh start and only when the config file is
        // present; its answer starts or skips setup.
        if (savedInstanceState == null && File(CONFIG_FILE).exists()) {
            showDialog(ConfirmSetupFragment.newInstance(), "confirm_setup_dialog")
        }

        // An IOException, for example when the port is already bound, is logged and leaves the
        // console off instead of failing the activity.
        telnetServer = try {
            TelnetServer(TELNET_PORT, this)
        } catch (e: IOException) {
            AppLog.error("Cannot start telnet server on port $TELNET_PORT: $e")
            null
        }
    }

    override fun onStart() {
        super.onStart()
        // Back in the foreground, so the bring-to-front timer is no longer needed.
        bringToFrontTimer.stop()
    }

    override fun onResume() {
        super.onResume()
        isInFront = true
        updatePlayEnabled()
    }

    override fun onPause() {
        super.onPause()
        isInFront = false
        updatePlayEnabled()
    }

    override fun onStop() {
        super.onStop()
        // Another app is in front: the player comes back by itself.
        bringToFrontTimer.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the console and all three timers so that none of them calls back into the
        // destroyed activity.
        telnetServer?.close()
        heartbeatTimer.stop()
        closeDrawerTimer.stop()
        bringToFrontTimer.stop()
        systemUiVisibilitySetter.destroy()
        // Replaces each callback given to the player in onCreate with one that does not reference
        // this activity; the screenshot callback now always yields null.
        player.setChannelDisplay(null)
        player.setTakeScreenshotCallback { null }
        player.setBrowserTriggerCallback(BrowserTriggerCallback)
        player.setBrowserClearMemoryCacheCallback(BrowserClearMemoryCacheCallback)
        // Only a finishing activity counts as a clean shutdown; destruction for recreation leaves
        // the flag cleared.
        if (isFinishing) RestartReason.flagCleanShutdown()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every touch before the view hierarchy does, whatever the children then
        // do with it.
        unlockGestureDetector.onTouchEvent(drawerLayout, event)
        return super.dispatchTouchEvent(event)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        browserView.onUserInteraction()
        // Any interaction postpones the automatic drawer close.
        closeDrawerTimer.reset()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only digit keys, from the top row or the numeric keypad, are offered to the player's key
        // triggers, and only while the drawer is closed. The player gets the raw key code, and a
        // handled key is consumed.
        val digit = keyCodeDigit(keyCode)
        if (digit >= 0 && !drawerLayout.isOpen && player.handleKeyPressTrigger(keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes the innermost layer first: the drawer, then the log list, then the browser,
        // and only after that the default behaviour.
        when {
            drawerLayout.isOpen -> drawerLayout.close()
            logView.visibility == View.VISIBLE -> logView.visibility = View.GONE
            browserView.isOpen -> browserView.onBackPressed()
            else -> @Suppress("DEPRECATION") super.onBackPressed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        // Only the screen-capture request is handled here; its result code and data go to
        // ScreenCapture.
        if (requestCode == REQUEST_SCREEN_CAPTURE) screenCapture.receivePermissionResult(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSIONS) {
            // Each grant result becomes one Boolean, in the order the permissions were requested;
            // an empty result array, as when the request is interrupted, gives an empty array.
            permissionResult?.complete(BooleanArray(grantResults.size) { grantResults[it] == PackageManager.PERMISSION_GRANTED })
            permissionResult = null
        }
    }

    internal fun bringToFront() {
        // REORDER_TO_FRONT moves an existing instance of this activity to the front rather than
        // stacking a new one.
        startActivity(Intent(this, PlayerActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    override fun onSidebarMenuPlayerSetupAction() {
        // The dialog is prefilled with the current player id, which may be null.
        showDialog(PlayerSetupFragment.newInstance(player.playerId.value), "player_setup_dialog")
    }

    override fun onSidebarMenuLogsAction() {
        drawerLayout.close()
        logView.visibility = View.VISIBLE
        logView.requestFocus()
    }

    override fun onSidebarMenuSettingsAction() {
        // commitNow swaps the sidebar synchronously, so the settings page is in place when this
        // returns.
        supportFragmentManager.beginTransaction()
            .replace(R.id.sidebar_container, SettingsFragment())
            .commitNow()
    }

    override fun onSidebarMenuLockAction() {
        drawerLayout.close()
        lockKiosk(this)
    }

    override fun onSettingsUpButtonClicked() {
        // showSidebarMenu commits synchronously, which is why the menu fragment can be looked up
        // and cast right after it to focus the settings entry.
        showSidebarMenu()
        (supportFragmentManager.findFragmentById(R.id.sidebar_container) as SidebarMenuFragment)
            .focusAction(SidebarMenuAction.SETTINGS)
    }

    override fun onPlayerSetupFragmentResult(playerId: String) {
        drawerLayout.close()
        player.setup(playerId)
    }

    /**
     * A wrong PIN returns false and changes nothing. The right one hides the log list and opens
     * the start drawer, and the drawer's onDrawerOpened listener then unlocks it and starts the
     * close timer.
     */
    override fun onUnlockPinSubmitted(pin: String): Boolean {
        if (pin != SECRET_UNLOCK_PIN) return false
        logView.visibility = View.GONE
        drawerLayout.openDrawer(GravityCompat.START)
        return true
    }

    override fun onConfirmSetupFragmentResult(confirmed: Boolean) {
        // The confirm and error dialogs both come down to one choice: start setup now or skip it.
        if (confirmed) setup.start() else setup.skip()
    }

    override fun onSetupErrorFragmentResult(retry: Boolean) {
        if (retry) setup.start() else setup.skip()
    }

    /**
     * The console operations forward to the player or to the kiosk helpers.
     */
    override suspend fun screenStatuses() = player.screenStatuses()

    override fun setVolume(volume: Int) = player.setVolume(volume)

    override fun screenOff() = player.screenOff()

    override fun screenOn() = player.screenOn()

    override fun lockKiosk() = lockKiosk(this)

    override fun unlockKiosk() = unlockKiosk(this)

    override fun kioskLockStatus(): KioskLockStatus {
        // UNAVAILABLE when kiosk locking cannot be used here; otherwise any lock task mode other
        // than none, pinned or fully locked, counts as LOCKED.
        if (!canLockKiosk(this)) return KioskLockStatus.UNAVAILABLE
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return if (activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
            KioskLockStatus.LOCKED
        } else {
            KioskLockStatus.UNLOCKED
        }
    }

    override fun provokeCrash() {
        // Throws on purpose so that an application crash can be produced on demand from the
        // console.
        throw RuntimeException("Crash provoked from the telnet console")
    }

    override fun provokeNativeCrash() {
        // Sends SIGSEGV to this process, which produces a native crash rather than a Java
        // exception.
        Os.kill(Os.getpid(), OsConstants.SIGSEGV)
    }

    override fun provokeAnr() {
        // Blocks the main thread for longer than the system waits before reporting it.
        Thread.sleep(30_000)
    }

    private fun showSidebarMenu() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.sidebar_container, SidebarMenuFragment())
            .commitNow()
    }

    private fun showDialog(dialog: DialogFragment, tag: String) {
        setTheme(R.style.AppTheme)
        dialog.show(supportFragmentManager, tag)
    }

    private fun dismissDialog(tag: String) {
        (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismiss()
    }

    private fun onSetupStatusChanged(status: SetupStatus) {
        // The progress dialog is dismissed on every status change and is shown again only for
        // SetupInProgress.
        dismissDialog("setup_progress_dialog")
        when (status) {
            SetupInProgress -> showDialog(ProgressFragment.newInstance(R.string.setup_in_progress), "setup_progress_dialog")
            is SetupFailed -> showDialog(SetupErrorFragment.newInstance(when (status.error) {
                SetupError.CANNOT_READ_CONFIG_FILE -> R.string.setup_error_cannot_read_config_file
                SetupError.CANNOT_PROVISION_DEVICE -> R.string.setup_error_cannot_provision_device
            }), "setup_error_dialog")
            // Idle and pending states need no dialog.
            SetupIdle, SetupPending -> {}
        }
    }

    private fun updatePlayEnabled() {
        // Content plays only while the activity is resumed and the browser is not covering the
        // player.
        player.playEnabled = isInFront && !browserView.occluding
    }

    private fun updateLoadingView() {
        // The container is shown when either the progress bar or the error text is.
        val showing = loadingProgress.visibility == View.VISIBLE || loadingError.visibility == View.VISIBLE
        loadingView.visibility = if (showing) View.VISIBLE else View.GONE
    }

    private fun setScreenOrientation(orientation: ScreenOrientation?) {
        // Example: PORTRAIT on such a device turns the layout 90 degrees clockwise and tells the
        // player that rotation, while elsewhere the activity asks the system for portrait
        // orientation. AUTO and null mean no rotation.
        if (needPortraitWorkaround(this)) {
            // These devices do not turn their display, so the layout is turned instead.
            val rotation = when (orientation) {
                ScreenOrientation.PORTRAIT -> LayoutRotation.CW_90
                ScreenOrientation.REVERSE_LANDSCAPE -> LayoutRotation.CW_180
                ScreenOrientation.REVERSE_PORTRAIT -> LayoutRotation.CW_270
                ScreenOrientation.AUTO, ScreenOrientation.LANDSCAPE, null -> LayoutRotation.CW_0
            }
            rotatingLayout.layoutRotation = rotation
            player.setLayoutRotation(rotation)
        } else {
            requestedOrientation = when (orientation) {
                ScreenOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                ScreenOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                ScreenOrientation.REVERSE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                ScreenOrientation.REVERSE_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                ScreenOrientation.AUTO, null -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    /**
     * An LED screen shows exactly the sequence's screen size at its position; otherwise the
     * content fills the display.
     */
    private fun updateScreenLayout() {
        val size = player.screenSize.value
        val position = player.screenPosition.value ?: ScreenPosition()
        // fixed needs both a known size and the LED flag set to true. For example, size 640x480 at
        // position (100, 50) gives a 640x480 layout placed at x 100, y 50, while a null size or an
        // unset flag gives MATCH_PARENT at 0, 0; size!! cannot throw because fixed implies a size.
        val fixed = size != null && player.isLEDScreenEnabled.value == true
        rotatingLayout.layoutParams = (rotatingLayout.layoutParams as FrameLayout.LayoutParams).apply {
            width = if (fixed) size!!.width else ViewGroup.LayoutParams.MATCH_PARENT
            height = if (fixed) size!!.height else ViewGroup.LayoutParams.MATCH_PARENT
        }
        rotatingLayout.x = if (fixed) position.x else 0f
        rotatingLayout.y = if (fixed) position.y else 0f
    }

    private suspend fun takeScreenshot(scale: Float): Bitmap? {
        // Returns null when there is no capture permission or when the capture yields nothing.
        if (!screenCapture.hasPermission()) return null
        // Requests the display's real size divided by scale; for example, 1920x1080 at scale 2
        // asks for a 960x540 image.
        val size = screenSize(windowManager)
        val bitmap = screenCapture.takeScreenshot((size.x / scale).toInt(), (size.y / scale).toInt())
            ?: return null
        // The captured image is turned back by the layout rotation so that it shows the content
        // upright.
        return rotateScreenshot(bitmap, rotatingLayout.layoutRotation)
    }

    private suspend fun requestPermissionsAndWait(permissions: Array<String>): BooleanArray {
        // The deferred is stored before the request is sent, so the result callback finds it when
        // it completes the request.
        val result = CompletableDeferred<BooleanArray>().also { permissionResult = it }
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS)
        return result.await()
    }
}

/**
 * Sets max and progress from Long values; when max is above Int.MAX_VALUE, both are shifted right
 * by the same amount, which keeps their ratio.
 */
private fun ProgressBar.setProgressLong(value: Long, max: Long) {
    if (max <= Integer.MAX_VALUE) {
        this.max = max.toInt()
        progress = value.toInt()
    } else {
        // Scale both values down so that max fits in an Int
        val bitShift = Int.SIZE_BITS + 1 - max.countLeadingZeroBits()
        this.max = (max shr bitShift).toInt()
        progress = (value shr bitShift).toInt()
    }
}

private fun screenSize(windowManager: WindowManager): Point {
    return Point().also {
        // getRealSize reports the full display, including the areas used by system bars.
        windowManager.defaultDisplay.getRealSize(it)
    }
}

/**
 * INVALID_PLAYER_ID has two messages depending on the form of the id; every other error has
 * exactly one.
 */
private fun loadingErrorStringRes(error: PlayerLoadingError, isPlayerID: Boolean): Int {
    return when (error) {
        PlayerLoadingError.CONNECTION_FAILED -> R.string.loading_error_connection_failed
        PlayerLoadingError.INVALID_PLAYER_ID ->
            if (isPlayerID) {
                R.string.loading_error_invalid_player_id
            } else {
                R.string.loading_error_player_uuid_not_connected
            }

        PlayerLoadingError.CANNOT_LOAD_CONTENT -> R.string.loading_error_cannot_load_content
        PlayerLoadingError.NO_CONTENT_SCHEDULED -> R.string.loading_error_no_content_scheduled
    }
}

/**
 * Whether the device is known to need the portrait layout workaround.
 */
private fun needPortraitWorkaround(context: Context): Boolean {
    // True for television UI mode on API 28 or later, for a device reporting the tested system
    // feature, and for two specific manufacturer, board and model combinations.
    return (isAndroidTV(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ||
            isAmazonFireTV(context) ||
            (Build.MANUFACTURER == "TPV" && Build.MODEL == "Tinian") ||
            (Build.BOARD == "exdroid" && Build.MODEL == "MBOX")
}

private fun isAndroidTV(context: Context): Boolean {
    val mode = (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType
    return mode == Configuration.UI_MODE_TYPE_TELEVISION
}

private fun isAmazonFireTV(context: Context): Boolean {
    return context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
}

/**
 * Rotates the captured image by the opposite of the layout rotation; CW_0 returns the same bitmap
 * without a copy.
 */
private suspend fun rotateScreenshot(bitmap: Bitmap, layoutRotation: LayoutRotation): Bitmap {
    val angle = when (layoutRotation) {
        LayoutRotation.CW_0 -> return bitmap
        LayoutRotation.CW_90 -> 270f  // Equivalent to -90
        LayoutRotation.CW_180 -> 180f
        LayoutRotation.CW_270 -> 90f
    }

    // The pixel copy runs on the default dispatcher, off the calling thread.
    return withContext(Dispatchers.Default) {
        val matrix = Matrix().apply {
            postRotate(angle)
        }

        Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            false
        )
    }
}

/**
 * Maps top-row and keypad digit key codes to 0 through 9, so KEYCODE_7 and KEYCODE_NUMPAD_7 both
 * give 7; every other key gives -1.
 */
private fun keyCodeDigit(keyCode: Int): Int {
    return when (keyCode) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> keyCode - KeyEvent.KEYCODE_0
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> keyCode - KeyEvent.KEYCODE_NUMPAD_0
        else -> -1
    }
}
