package com.melnetix.androidplayer

import java.io.File
import java.net.InetSocketAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import seemetrix.SeemetrixServer
import signageserver.SignageServer

/**
 * The README's start command, not a test: starts the stand-in signage server on a free loopback
 * port serving the folder -Dfolder (and the Seemetrix stand-in serving its seemetrix/ folder, if
 * it has one, at ${seemetrix}), sets the server URL and the player id -DplayerId through the
 * app's Preferences, starts the player activity and runs the main looper for -Dseconds seconds
 * while the app log is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartPlayer {
    @Test
    fun start() {
        // Resolved once against the working directory, so the served folder and the printed path
        // are the same. The default is relative to where the run starts.
        val folder = File(System.getProperty("folder") ?: "examples/two-images").absoluteFile
        // A value that is not a number ends the run with a NumberFormatException.
        val seconds = System.getProperty("seconds")?.toLong() ?: 30
        // This server starts only when the folder has a seemetrix subfolder. Otherwise the value
        // is null and no key is added below.
        val seemetrix = File(folder, "seemetrix").takeIf { it.isDirectory }?.let { SeemetrixServer(it).start() }
        // With no such subfolder the map is empty.
        SignageServer(folder, listOfNotNull(seemetrix?.let { "seemetrix" to it.url }).toMap()).start().use { server ->
            val app = RuntimeEnvironment.getApplication()
            // Set before the activity is built, so the player reads these settings on its first
            // start.
            Preferences.getInstance(app).serverUrl = server.url
            Preferences.getInstance(app).playerId = System.getProperty("playerId") ?: "1"
            // A sync team in the sequence sends its broadcasts to this machine only.
            Preferences.getInstance(app).syncTeamBroadcastAddress = InetSocketAddress("127.0.0.1", Preferences.getInstance(app).syncTeamPort)
            // Registered before the activity starts, so the start-up lines are printed too.
            AppLog.logBuffer.addObserver(object : LogBufferObserver {
                override fun onLogEntriesRemoved(count: Int) {}
                override fun onLogEntriesAppended(count: Int) {
                    // The appended entries are the last count ones. With size 10 and count 3,
                    // indices 7 to 9 are printed.
                    for (index in AppLog.logBuffer.size - count until AppLog.logBuffer.size) {
                        val entry = AppLog.logBuffer[index]
                        println("${AppLog.formatDate(entry.date)} ${entry.message}")
                    }
                }
            })
            println("Signage server at ${server.url} serving $folder")
            val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
            // Seconds to milliseconds: the default 30 runs for 30000 ms.
            HostApplication.runFor(seconds * 1000)
            controller.pause().stop().destroy()
        }
        seemetrix?.close()
    }
}
