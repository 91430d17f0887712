/*
 * Exercises device-owner kiosk mode. startAsDeviceOwner marks the app as device owner and runs
 * onCreate again, which the tests then check for lock task packages, user restrictions, a granted
 * permission, enabled components and the persistent home activity. The second test locks the kiosk
 * from the sidebar and then has an app update user action force it open again.
 */
package com.melnetix.androidplayer

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.UserManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    /**
     * Lazy, so the Fixture and its server start on first use; tearDown uses it too, so each test
     * gets one.
     */
    private val fixture by lazy { Fixture(temporaryFolder.root) }
    private val app by lazy { fixture.app }
    private val admin by lazy { ComponentName(app, AdminReceiver::class.java) }
    private val userManager by lazy { app.getSystemService(UserManager::class.java) }

    /**
     * The app is made device owner and starts again, as after provisioning.
     */
    private fun startAsDeviceOwner() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
        // Runs HostApplication.onCreate again, which first lets go of the existing singletons, so
        // the player's setup runs anew with the device owner in place.
        app.onCreate()
    }

    @After
    fun tearDown() = fixture.close()

    @Test
    fun startAsDeviceOwnerSetsUpKioskModeAndMakesThePlayerHome() {
        // Without device owner the kiosk cannot be locked.
        assertFalse(canLockKiosk(app))
        startAsDeviceOwner()

        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // The player's own package is the only lock task package.
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        assertTrue(canLockKiosk(app))
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_ADD_USER))
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, app.packageName, Manifest.permission.ACCESS_FINE_LOCATION))
        assertEquals(true, isComponentEnabled(app, CertInstaller::class.java))
        val home = ComponentName(app, HOME_ACTIVITY)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        val activities = mutableListOf<ComponentName>()
        // Fills the activities list with the persistent preferred activities set for this package,
        // which must be just the home activity.
        shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), activities, app.packageName)
        assertEquals(listOf(home), activities)
    }

    @Test
    fun kioskLocksWithoutTheRefusedKnoxLicenceAndOpensForAnAppUpdateUserAction() {
        startAsDeviceOwner()
        val activity = fixture.start("1")
        assertEquals(KioskLockStatus.UNLOCKED, activity.kioskLockStatus())

        // The lock still succeeds after the Knox licence fails, and adds DISALLOW_CREATE_WINDOWS.
        activity.onSidebarMenuLockAction()
        assertTrue(fixture.runUntil { fixture.logged("Knox License Activation Failed (1)") })
        assertEquals(KioskLockStatus.LOCKED, activity.kioskLockStatus())
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_CREATE_WINDOWS))

        // The installer's confirmation needs the screen, so the kiosk is forced open for it.
        val userAction = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The action returns true, lifts the lock and its restriction, and starts an activity with
        // the installer's action.
        assertTrue(runBlocking { fixture.player.performAppUpdateUserAction(userAction) })
        assertEquals(KioskLockStatus.UNLOCKED, activity.kioskLockStatus())
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_CREATE_WINDOWS))
        assertEquals(userAction.action, shadowOf(app).nextStartedActivity.action)
    }
}
