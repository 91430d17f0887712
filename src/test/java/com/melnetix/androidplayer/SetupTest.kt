/*
 * Exercises device setup from a JSON config file. Each test points the global CONFIG_FILE at a
 * file in its own temporary folder and writes the config. It then either starts the player, which
 * shows a confirmation dialog, or calls Setup.start directly. Dialogs are found by fragment tag on
 * the running activity and their buttons are clicked. Results are read back from the shadowed
 * device policy manager, Preferences, Setup.status and the app log. No root shell exists on the
 * host, so su commands are checked by their logged exit code 127.
 */
package com.melnetix.androidplayer

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask

/**
 * Package of the remote-access app that the first test launches and configures through application
 * restrictions.
 */
private const val TEAMVIEWER = "com.teamviewer.host.market"

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    /**
     * The server folder sits beside usb_storage in the same temporary root.
     */
    private val fixture by lazy { Fixture(temporaryFolder.newFolder("server")) }
    private val app by lazy { fixture.app }
    private val dpm by lazy { app.getSystemService(DevicePolicyManager::class.java) }
    private val admin by lazy { ComponentName(app, AdminReceiver::class.java) }
    private val setup by lazy { Setup.getInstance(app) }
    /**
     * Read when the test object is built, before setUp replaces the path, so tearDown can restore
     * the global.
     */
    private val originalConfigFile = CONFIG_FILE

    @Before
    fun setUp() {
        // The USB drive is a folder of this test.
        CONFIG_FILE = File(temporaryFolder.newFolder("usb_storage"), "player-setup.json").path
    }

    @After
    fun tearDown() {
        fixture.close()
        CONFIG_FILE = originalConfigFile
    }

    private fun config(json: String) = File(CONFIG_FILE).writeText(json)

    /**
     * The dialog shown under the tag, if any.
     */
    private fun shown(tag: String) = ((fixture.activity!!.get().supportFragmentManager.findFragmentByTag(tag)
        as? DialogFragment)?.dialog as? AlertDialog)?.takeIf { it.isShowing }

    private fun waitForError(messageId: Int) = assertTrue(fixture.runUntil {
        shown("setup_error_dialog")?.findViewById<TextView>(android.R.id.message)?.text == app.getString(messageId)
    })

    /**
     * The !! fails the test with a NullPointerException when no dialog is showing under the tag.
     */
    private fun click(tag: String, button: Int) = shown(tag)!!.getButton(button).performClick()

    @Test
    fun confirmedSetupFileSetsUpTheDeviceWithProgressAndBringsThePlayerBackFromTeamViewer() {
        shadowOf(dpm).setDeviceOwner(admin)
        val teamViewer = ComponentName(TEAMVIEWER, "$TEAMVIEWER.MainActivity")
        // The launcher intent filter lets the app resolve and start this activity as TEAMVIEWER's
        // main entry.
        shadowOf(app.packageManager).addActivityIfNotPresent(teamViewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(teamViewer,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val playerTask = ShadowAppTask.newInstance()
        // The player's own task, recorded so hasMovedToFront can show that it brought itself back.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(playerTask))
        config("""{"timezone": "Europe/Berlin", "uninstall": ["com.example.old"], "install": ["new.apk"],
            "serverUrl": "http://signage.example", "playerId": "42",
            "teamviewer": {"configurationId": "tv-1", "deviceName": "Lobby"}}""")
        fixture.start("1")
        assertTrue(fixture.runUntil { shown("confirm_setup_dialog") != null })

        click("confirm_setup_dialog", AlertDialog.BUTTON_POSITIVE)
        assertTrue(fixture.runUntil { shown("setup_progress_dialog") != null })
        assertTrue(fixture.runUntil { shadowOf(app).nextStartedActivity?.component == teamViewer })
        // TeamViewer takes the foreground, which makes it ready: the player brings itself back.
        fixture.activity!!.pause().stop()
        assertTrue(fixture.runUntil { shadowOf(playerTask).hasMovedToFront() })
        fixture.activity!!.start().resume()
        assertTrue(fixture.runUntil { setup.status.value == SetupIdle && shown("setup_progress_dialog") == null })

        assertTrue(fixture.logged("Device setup completed"))
        assertEquals("Europe/Berlin", shadowOf(dpm).timeZone)
        // Exit code 127 comes from su being absent on the host; the command is still attempted.
        assertTrue(fixture.logged("'su root pm uninstall com.example.old' failed with exit code 127"))
        // The APK name is resolved against the config file's folder.
        assertTrue(fixture.logged("'su root pm install -r ${File(CONFIG_FILE).parent}/new.apk' failed with exit code 127"))
        assertEquals("http://signage.example", Preferences.getInstance(app).serverUrl)
        assertEquals("42", Preferences.getInstance(app).playerId)
        val restrictions = dpm.getApplicationRestrictions(admin, TEAMVIEWER)
        // The config's configurationId and deviceName are stored under ConfigurationID and
        // partnerListDeviceName.
        assertEquals("tv-1", restrictions.getString("ConfigurationID"))
        assertEquals("Lobby", restrictions.getString("partnerListDeviceName"))
    }

    @Test
    fun eachSetupErrorOffersRetryAndCancel() {
        // Nothing has been set up on a fresh install.
        assertEquals(SetupPending, setup.status.value)
        config("not JSON")
        fixture.start("1")
        assertTrue(fixture.runUntil { shown("confirm_setup_dialog") != null })
        click("confirm_setup_dialog", AlertDialog.BUTTON_POSITIVE)
        waitForError(R.string.setup_error_cannot_read_config_file)

        // Provisioning makes the app device owner through the root shell, which has no dpm here.
        config("""{"provision": true}""")
        // Retry reads the rewritten config, so the next error comes from provisioning.
        click("setup_error_dialog", AlertDialog.BUTTON_POSITIVE)
        waitForError(R.string.setup_error_cannot_provision_device)
        assertTrue(fixture.logged("'su root dpm set-device-owner ${admin.flattenToString()}' failed with exit code 127"))

        // Cancel ends setup as idle and closes the error dialog.
        click("setup_error_dialog", AlertDialog.BUTTON_NEGATIVE)
        assertTrue(fixture.runUntil { setup.status.value == SetupIdle && shown("setup_error_dialog") == null })
    }

    @Test
    fun provisionedDeviceRebootsInsteadOfCompleting() {
        // Already device owner, so provisioning leads to a reboot.
        shadowOf(dpm).setDeviceOwner(admin)
        config("""{"provision": true}""")
        setup.start()
        assertTrue(fixture.runUntil { fixture.logged("Rebooting device...") })
        // 2.5 s later, status is still in progress and completion was never logged.
        HostApplication.runFor(2_500)
        assertEquals(SetupInProgress, setup.status.value)
        assertFalse(fixture.logged("Device setup completed"))
    }

    @Test
    fun configFileKeysAndWhatAbsentKeysMean() {
        config("""{"provision": true, "autoUpdate": true, "screenCapture": true, "timezone": "UTC",
            "uninstall": ["a"], "install": ["b.apk"], "teamviewer": {"configurationId": "c"},
            "serverUrl": "http://s", "playerId": "7"}""")
        // The last two true values come from autoUpdate and screenCapture. teamviewer without
        // deviceName keeps a null name.
        assertEquals(SetupConfig(true, "UTC", listOf("a"), listOf("b.apk"), SetupTeamViewerConfig("c", null),
            "http://s", "7", true, true), readConfigFile(CONFIG_FILE))
        config("""{"teamviewer": {"deviceName": "Lobby"}}""")
        // Absent keys give false, null or empty lists. A teamviewer object without configurationId
        // gives no TeamViewer config at all.
        assertEquals(SetupConfig(false, null, emptyList(), emptyList(), null, null, null, false, false),
            readConfigFile(CONFIG_FILE))
        config("""["not", "an", "object"]""")
        // JSON that is not an object gives null, and so does a missing file.
        assertNull(readConfigFile(CONFIG_FILE))
        assertNull(readConfigFile("$CONFIG_FILE.missing"))
    }
}
