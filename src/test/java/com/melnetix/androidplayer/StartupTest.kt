/*
 * Robolectric tests of what the app does as it starts. On a device reporting the system feature
 * the first test sets, it abandons the package installer's open sessions and answers the display
 * turning off with a wake lock. RestartReason classifies each start from stored preferences, the
 * boot count and flags set before the previous start. Each test reaches the app through a Fixture
 * built lazily over a temporary folder and closed after the test. Tests call app.onCreate() again
 * to make the app run its start-up logic once more.
 */
package com.melnetix.androidplayer

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.Display
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    /**
     * Lazy so the Fixture is built after the TemporaryFolder rule has created its root, not when
     * the test instance is constructed.
     */
    private val fixture by lazy { Fixture(temporaryFolder.root) }
    private val app by lazy { fixture.app }

    /**
     * Because fixture is lazy, this call builds one even for a test that never touched it.
     */
    @After
    fun tearDown() = fixture.close()

    /**
     * The player activity is shown and then destroyed, finished by itself or with its process.
     */
    private fun showPlayer(finish: Boolean) {
        val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        // With finish false the activity is torn down without finish(); the restart test below
        // relies on this difference, reading it as KILLED rather than NORMAL.
        if (finish) controller.get().finish()
        controller.pause().stop().destroy()
    }

    @Test
    fun startOnAFireTvAbandonsUpdateSessionsAndKeepsTheDisplayAwake() {
        val installer = app.packageManager.packageInstaller
        // An open session left in the installer, which the start on this device must abandon.
        installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        // Set before onCreate so the start already sees the feature.
        shadowOf(app.packageManager).setSystemFeature("amazon.hardware.fire_tv", true)
        app.onCreate()

        assertTrue(installer.mySessions.isEmpty())
        // Turning the default display off and advancing the main looper by 2 s gives the app time
        // to react; the check then reads the tag of the newest wake lock.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        assertEquals("igotcha:wakeup", shadowOf(ShadowPowerManager.getLatestWakeLock()).tag)
        assertTrue(fixture.logged("Fire TV went into low power mode, waking up device"))
    }

    @Test
    fun onlyAPlayerThatFinishedLastMakesANormalRestart() {
        // A finished player followed by an unfinished one counts as KILLED, so only the last
        // player's ending decides.
        showPlayer(finish = true)
        // Shown again in the same process and then killed with it.
        showPlayer(finish = false)
        app.onCreate()
        assertEquals(RestartType.KILLED, RestartReason.getRestartType())

        // Finishing the player again in the same process makes the next start NORMAL.
        showPlayer(finish = true)
        app.onCreate()
        assertEquals(RestartType.NORMAL, RestartReason.getRestartType())
    }

    @Test
    fun restartTypeRanksFirstStartThenBootThenUpdateThenShutdown() {
        // Mode 0 is Context.MODE_PRIVATE; these are the preferences RestartReason keeps its state
        // in.
        val preferences = app.getSharedPreferences("restart_reason", 0)
        // Without first_start the next init is a first start, which outranks both the update flag
        // and the boot below; commit() writes synchronously so init reads it.
        preferences.edit().remove("first_start").commit()
        RestartReason.flagAppUpdate()
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 2)
        RestartReason.init(app)
        assertEquals(RestartType.FIRST_START, RestartReason.getRestartType())
        // The boot count changing from 2 to 3 is what makes this init a DEVICE_BOOT, still ahead
        // of the update flag.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
        RestartReason.init(app)
        assertEquals(RestartType.DEVICE_BOOT, RestartReason.getRestartType())
        // The update flag lasts until it is cleared.
        RestartReason.flagCleanShutdown()
        RestartReason.init(app)
        assertEquals(RestartType.APP_UPDATE, RestartReason.getRestartType())

        RestartReason.clearAppUpdate()
        // With the flag cleared, APP_UPDATE must now come from last_version_code, set to 125.
        preferences.edit().putInt("last_version_code", 125).commit()
        RestartReason.flagCleanShutdown()
        RestartReason.init(app)
        assertEquals(RestartType.APP_UPDATE, RestartReason.getRestartType())
        // A second init after the same change no longer sees an update, so init must have replaced
        // the stored value, and the clean shutdown yields NORMAL.
        RestartReason.flagCleanShutdown()
        RestartReason.init(app)
        assertEquals(RestartType.NORMAL, RestartReason.getRestartType())
        // No flagCleanShutdown since the last init, so this start counts as KILLED.
        RestartReason.init(app)
        assertEquals(RestartType.KILLED, RestartReason.getRestartType())
    }

    @Test
    fun appUpdateShowsItsPendingScreenAsHomeUntilThePackageIsReplaced() {
        // Without device owner rights a pending restart is undone when the player comes back.
        prepareRestartAfterAppUpdate(app)
        showPlayer(finish = false)
        // The player coming back cleared the pending update because the app is not device owner
        // yet.
        assertFalse(isAppUpdatePending(app))

        val admin = ComponentName(app, AdminReceiver::class.java)
        // From here on AdminReceiver is device owner; with it the pending activity stays enabled
        // and the next start reports APP_UPDATE.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
        prepareRestartAfterAppUpdate(app)
        assertEquals(true, isComponentEnabled(app, AppUpdatePendingActivity::class.java))
        app.onCreate()
        assertEquals(RestartType.APP_UPDATE, RestartReason.getRestartType())
        val pending = Robolectric.buildActivity(AppUpdatePendingActivity::class.java).setup()

        // setPackage limits the broadcast to this app, the way the system delivers
        // MY_PACKAGE_REPLACED.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        assertTrue(fixture.runUntil { pending.get().isFinishing })
        assertFalse(isAppUpdatePending(app))
        assertEquals(false, isComponentEnabled(app, AppUpdatePendingActivity::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, HOME_ACTIVITY)))
        // The intent is resolved through the package manager, so the check holds whether it names
        // the class or is matched by a filter.
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, app.packageManager.resolveActivity(restart, 0)!!.activityInfo.name)
        // The pending activity finished itself, but its controller still has to be driven through
        // its lifecycle.
        pending.pause().stop().destroy()
    }
}
