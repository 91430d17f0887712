/*
 * Checks that Robolectric starts the app's Application class as the main process, leaving
 * FIRST_START as the restart type. It also checks that building PlayerActivity through setup puts
 * a PlayerView into its drawer layout with playback enabled.
 */
package com.melnetix.androidplayer

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun applicationStartsAndPlayerActivityIsResumedWithItsLayout() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is Application)
        // Application.onCreate ran as the main process: the log and the restart reason are set up.
        assertEquals(RestartType.FIRST_START, RestartReason.getRestartType())

        val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        // Runs work posted during setup before the views are checked.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        assertTrue(activity.drawerLayout.findViewById<View>(R.id.player_view) is PlayerView)
        assertTrue(Player.getInstance(activity).playEnabled)
        // Driven through to destroy so the activity does not outlive the test.
        controller.pause().stop().destroy()
    }
}
