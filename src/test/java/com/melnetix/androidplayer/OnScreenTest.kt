/*
 * Exercises the player's on-screen controls under Robolectric: the hidden tap gesture and PIN
 * dialog, the sidebar with its player setup, logs, settings and app launcher, and the behaviour
 * that keeps the player in front and immersive. Before each test, setUp writes sequence "7"
 * holding one red image through Fixture, starts the activity on it and runs the host looper for
 * 200 ms. The helpers build on one another: tap sends one down/up pair, unlock sends six taps and
 * fills in the PIN dialog, and openSettings unlocks with SECRET_UNLOCK_PIN before pressing the
 * settings action. Dialogs are looked up by fragment tag and returned only once they show, so
 * tests can press their buttons straight away.
 */
package com.melnetix.androidplayer

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class OnScreenTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    /**
     * Set anew in setUp for each test and closed in tearDown, so no sequence, server or activity
     * carries over between tests.
     */
    private lateinit var fixture: Fixture
    private lateinit var activity: PlayerActivity

    @Before
    fun setUp() {
        // The Fixture writes its sequence and image files under the rule's temporary folder, which
        // JUnit removes after the test.
        fixture = Fixture(temporaryFolder.root)
        // The second argument is the sequence serial;
        // offlineIndicatorShowsWhileTheServerCannotBeReached rewrites serial="1" to serial="2" in
        // this file so that a refresh sees a changed sequence.
        fixture.sequence("7", 1, listOf(fixture.image("red.png", Fixture.RED)), listOf("red.png"))
        // Every test drives this activity instance; playerComesBackToFrontWhenLeft reaches the
        // same activity through fixture.activity to move it through its lifecycle.
        activity = fixture.start("7")
        HostApplication.runFor(200)
    }

    @After
    fun tearDown() = fixture.close()

    /**
     * Both events share the same down time and the up follows 10 ms later, so the pair counts as
     * one quick tap. Event times come from the caller, which lets tests space taps exactly without
     * waiting on the clock.
     */
    private fun tap(x: Float, y: Float, time: Long) {
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun dialog(tag: String): AlertDialog {
        // Before the fragment transaction is committed the fragment, or its dialog, may still be
        // null, so the lookup uses nullable casts and polls until the dialog reports that it is
        // showing.
        fixture.runUntil { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        // The dialog's show listener, which sets up its buttons, runs after it is shown.
        HostApplication.runFor(50)
        // By this point the fragment exists, so plain casts are used; a dialog that is not an
        // AlertDialog fails here with a ClassCastException.
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    private fun unlock(pin: String): AlertDialog {
        val width = activity.window.decorView.width
        val start = SystemClock.uptimeMillis()
        // Six taps at the horizontal centre, 10 px from the top, 200 ms apart: at start, start+200
        // and so on up to start+1000. tapsOutsideTheStripOrTooSlowDoNotUnlock shows that taps 200
        // px down or 600 ms apart do not open the dialog.
        repeat(6) { tap(width / 2f, 10f, start + it * 200L) }
        val dialog = dialog("unlock_pin_dialog")
        dialog.findViewById<TextView>(R.id.pin_field)!!.text = pin
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for either outcome, the drawer opening on the right PIN or an error on pin_layout
        // on a wrong one, so the helper serves both cases and hands back the dialog for a retry.
        fixture.runUntil { activity.drawerLayout.isOpen || dialog.findViewById<TextInputLayout>(R.id.pin_layout)!!.error != null }
        return dialog
    }

    private fun openSettings() {
        // The right PIN opens the drawer, which must happen before the settings action inside the
        // sidebar can be clicked.
        unlock(SECRET_UNLOCK_PIN)
        activity.findViewById<View>(R.id.sidebar_settings_action).performClick()
    }

    @Test
    fun sixTapsInTheTopStripAskForThePinThatOpensTheSidebar() {
        // A wrong PIN leaves the dialog open and puts the incorrect-PIN message on its layout
        // instead of opening the drawer.
        val wrong = unlock("0000")
        assertEquals(activity.getString(R.string.unlock_pin_incorrect_pin),
            wrong.findViewById<TextInputLayout>(R.id.pin_layout)!!.error)
        assertFalse(activity.drawerLayout.isOpen)

        // The same dialog is reused here, which works only because the wrong PIN did not dismiss
        // it.
        wrong.findViewById<TextView>(R.id.pin_field)!!.text = SECRET_UNLOCK_PIN
        wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(fixture.runUntil { activity.drawerLayout.isOpen })
        // The label is formatted with the player id "7" that setUp started the player on.
        assertEquals(activity.getString(R.string.sidebar_player_id, "7"),
            activity.findViewById<TextView>(R.id.sidebar_player_id_label).text.toString())
    }

    @Test
    fun tapsOutsideTheStripOrTooSlowDoNotUnlock() {
        val width = activity.window.decorView.width
        val start = SystemClock.uptimeMillis()
        // The first burst comes at the right pace but 200 px down, outside the top strip.
        repeat(6) { tap(width / 2f, 200f, start + it * 200L) }
        // The second burst is inside the strip but 600 ms apart. It starts 2000 ms after the first
        // so that event times keep rising.
        repeat(6) { tap(width / 2f, 10f, start + 2000 + it * 600L) }
        HostApplication.runFor(100)
        // Neither burst may have created the PIN dialog fragment.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("unlock_pin_dialog"))
    }

    @Test
    fun playerSetupSwitchesThePlayerId() {
        unlock(SECRET_UNLOCK_PIN)
        activity.findViewById<View>(R.id.sidebar_player_setup_action).performClick()
        val dialog = dialog("player_setup_dialog")
        dialog.findViewById<TextView>(R.id.player_id_field)!!.text = "8"
        // Confirming closes the drawer and stores the new id, which Preferences returns as "8".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(fixture.runUntil { !activity.drawerLayout.isOpen })
        assertEquals("8", Preferences.getInstance(activity).playerId)
    }

    @Test
    fun logsShowTheAppLogAndPageWithTheDpad() {
        unlock(SECRET_UNLOCK_PIN)
        activity.findViewById<View>(R.id.sidebar_logs_action).performClick()
        fixture.runUntil { !activity.drawerLayout.isOpen }
        val logView = activity.findViewById<LogRecyclerView>(R.id.log_view)
        assertEquals(View.VISIBLE, logView.visibility)
        // The adapter holds one item for each entry in AppLog.logBuffer, so the view lists the
        // whole buffer.
        assertEquals(AppLog.logBuffer.size, logView.adapter!!.itemCount)
        // onKeyDown returns true, which shows the log view handles DPAD_UP itself for paging
        // rather than passing it on.
        assertTrue(logView.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        // Back hides the log view again instead of leaving the activity.
        activity.onBackPressed()
        assertEquals(View.GONE, logView.visibility)
    }

    @Test
    fun logBufferKeepsTheNewestEntriesOfABurstLargerThanItsCapacity() {
        // Capacity 3 with five appends: entries 1 and 2 must be dropped.
        val buffer = LogBuffer(3)
        (1..5).forEach { buffer.append(LogEntry(Date(), AppLog.INFO, "entry $it")) }
        HostApplication.runFor(50)
        // Index 0 is the oldest entry kept, so the surviving entries read in the order they were
        // appended.
        assertEquals(listOf("entry 3", "entry 4", "entry 5"), (0 until buffer.size).map { buffer[it].message })
    }

    @Test
    fun sidebarClosesAfterTheDelayWithoutInput() {
        unlock(SECRET_UNLOCK_PIN)
        assertTrue(activity.drawerLayout.isOpen)
        // idleFor advances the main looper's clock by CLOSE_SIDEBAR_DELAY with no input in
        // between; runUntil then waits for the drawer to report itself closed.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(CLOSE_SIDEBAR_DELAY))
        assertTrue(fixture.runUntil { !activity.drawerLayout.isOpen })
    }

    @Test
    fun serverUrlDialogChecksTheUrlAndBlankMeansTheDefaultServer() {
        openSettings()
        val item = activity.findViewById<View>(R.id.sidebar_server_url_item)
        item.performClick()
        val dialog = dialog("server_url_dialog")
        dialog.findViewById<TextView>(R.id.server_url_field)!!.text = "not a url"
        // Text that is not a URL keeps the dialog open and puts server_url_invalid_input on its
        // layout.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(activity.getString(R.string.server_url_invalid_input),
            dialog.findViewById<TextInputLayout>(R.id.server_url_layout)!!.error)

        dialog.findViewById<TextView>(R.id.server_url_field)!!.text = ""
        // Blank input is accepted and stored as DEFAULT_SERVER_URL; the 200 ms run lets that write
        // land before the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        HostApplication.runFor(200)
        assertEquals(DEFAULT_SERVER_URL, Preferences.getInstance(activity).serverUrl)

        // Key 0 on the item moves to the next preset without a dialog.
        item.requestFocusFromTouch()
        // The item has to hold focus for the key event to reach it, hence requestFocusFromTouch
        // beforehand.
        item.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0))
        HostApplication.runFor(200)
        // The expected value comes from the same cycleServerUrlPresets function, applied once to
        // the default.
        assertEquals(cycleServerUrlPresets(DEFAULT_SERVER_URL), Preferences.getInstance(activity).serverUrl)
    }

    @Test
    fun settingsSwitchesAreKeptInPreferencesAndUpGoesBack() {
        openSettings()
        val preferences = Preferences.getInstance(activity)
        activity.findViewById<View>(R.id.sidebar_web_content_debugging_item).performClick()
        activity.findViewById<View>(R.id.sidebar_is_led_screen_item).performClick()
        HostApplication.runFor(100)
        // One click on each item turns both settings on, and both are written to Preferences.
        assertTrue(preferences.isWebContentDebuggingEnabled && preferences.isLEDScreenEnabled)
        assertTrue(activity.findViewById<Switch>(R.id.sidebar_is_led_screen_switch).isChecked)
        assertEquals("1.19.4", activity.findViewById<TextView>(R.id.sidebar_app_version_field).text.toString())
        // On an LED controller the LED screen is on by default; switched off, it stays off after a restart.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.color.home" })
        // A third click on the LED item, now with that package installed, turns the setting off.
        activity.findViewById<View>(R.id.sidebar_is_led_screen_item).performClick()
        HostApplication.runFor(100)
        // A new Preferences instance is used instead of getInstance, so the value is read as a
        // fresh start would read it.
        assertFalse(Preferences(activity).isLEDScreenEnabled)

        // Up leaves the settings list; the settings action being findable again shows the main
        // sidebar list is back.
        activity.findViewById<View>(R.id.sidebar_up_button).performClick()
        assertNotNull(activity.findViewById<View>(R.id.sidebar_settings_action))
    }

    @Test
    fun autoRestartAsksForTheOverlayPermissionThenStartsTheWatchdog() {
        openSettings()
        activity.findViewById<View>(R.id.sidebar_auto_restart_item).performClick()
        // Confirming the permission dialog must start the system overlay permission screen for a
        // result, as the next assertion checks.
        dialog("permission_required_dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        HostApplication.runFor(100)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)

        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        // The result code is RESULT_CANCELED, yet the assertions below expect auto restart to be
        // on once ShadowSettings reports that overlays may be drawn.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        HostApplication.runFor(100)
        assertTrue(Preferences.getInstance(activity).isAutoRestartEnabled)
        // Switching auto restart on also starts WatchdogService, checked through the application's
        // next started service.
        assertEquals(WatchdogService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)
    }

    @Test
    fun playerComesBackToFrontWhenLeft() {
        // Pausing and stopping the activity stands for the player being left for another app.
        fixture.activity!!.pause().stop()
        // Clears starts recorded earlier, so the next started activity can only come from the
        // bring-to-front logic.
        shadowOf(activity.application).clearNextStartedActivities()
        // The system clock is advanced by BRING_TO_FRONT_DELAY and the looper then idled, so work
        // due at that time runs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(BRING_TO_FRONT_DELAY))
        shadowOf(activity.mainLooper).idle()
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings the running PlayerActivity forward instead of
        // creating a second one.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        // Returns the activity to the resumed state before tearDown closes the fixture.
        fixture.activity!!.start().resume()
    }

    @Test
    fun offlineIndicatorShowsWhileTheServerCannotBeReached() {
        val sequence = java.io.File(fixture.folder, "sequences/7.xml")
        // Raising the serial from 1 to 2 makes refreshSequence load the file as a new sequence,
        // which this time turns on the offline indicator.
        sequence.writeText(sequence.readText().replace("serial=\"1\"", "serial=\"2\"")
            .replace("enableOfflineIndicator=\"false\"", "enableOfflineIndicator=\"true\""))
        fixture.player.refreshSequence()
        assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.enableOfflineIndicator == true })
        val indicator = activity.findViewById<View>(R.id.offline_indicator)
        // While the server answers, the indicator stays hidden even though it is enabled.
        assertEquals(View.GONE, indicator.visibility)

        fixture.server.close()
        // Closing the server and moving the clock a minute ahead lets the player's next contact
        // with the server fail.
        ShadowSystemClock.advanceBy(Duration.ofMillis(60_000))
        // A solid screen is captured three times, 3 s apart, before the status goes out.
        assertTrue(fixture.runUntil(20_000) { indicator.visibility == View.VISIBLE })
    }

    @Test
    fun playerRunsImmersive() {
        val flags = activity.window.decorView.systemUiVisibility
        // Both flags must be set: the navigation bar and the status bar are hidden together.
        assertTrue(flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0 && flags and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
    }

    @Test
    fun launchAppListsLaunchableAppsAndStartsTheChosenOne() {
        // Only a locked-down (device owner) player offers other apps.
        val admin = android.content.ComponentName(activity, AdminReceiver::class.java)
        // Making the app device owner before setupKioskMode is what enables the launch app item,
        // as the comment above says.
        shadowOf(activity.getSystemService(android.app.admin.DevicePolicyManager::class.java)).setDeviceOwner(admin)
        setupKioskMode(activity)
        val other = android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply {
                packageName = "com.example.other"; name = "com.example.other.Main"; nonLocalizedLabel = "Other"
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.example.other" }
            }
        }
        // The app is registered for the launcher query used to list apps.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), other)
        // The same app is also registered for the launcher query limited to its package, so a
        // launch by package name resolves as well.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other"), other)

        openSettings()
        activity.findViewById<View>(R.id.sidebar_launch_app_item).performClick()
        val list = findRecyclerView(dialog("app_launcher").window!!.decorView)
        // A RecyclerView creates no child views until it is measured and laid out, so without
        // these two calls childCount would be 0.
        list.measure(0, 0)
        list.layout(0, 0, 300, 600)
        val item = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.app_label).text == "Other" }
        item.performClick()
        assertEquals("com.example.other", shadowOf(activity).nextStartedActivity.component?.packageName)
    }

    /**
     * Depth-first search for the first RecyclerView. A leaf that is not one raises error, and a
     * group with no match makes firstNotNullOf throw; runCatching turns both into null so the
     * search moves on to the next sibling. Only a miss across the whole tree throws out of the top
     * call.
     */
    private fun findRecyclerView(view: View): RecyclerView = when (view) {
        is RecyclerView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOf {
            runCatching { findRecyclerView(view.getChildAt(it)) }.getOrNull()
        }
        else -> error("no list")
    }
}
