package com.melnetix.androidplayer

import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    private lateinit var fixture: Fixture

    @Before
    fun setUp() {
        fixture = Fixture(temporaryFolder.root)
    }

    @After
    fun tearDown() = fixture.close()

    private fun contentFile(name: String) =
        File(fixture.app.getExternalFilesDir(null) ?: fixture.app.filesDir, "content/$name")

    private fun loadingError(activity: PlayerActivity) =
        activity.findViewById<TextView>(R.id.loading_error).text.toString()

    @Test
    fun fetchedSequenceIsDownloadedAndItsImagesPlayInTurn() {
        val files = listOf(fixture.image("red.png", Fixture.RED), fixture.image("blue.png", Fixture.BLUE))
        fixture.sequence("7", 1, files, listOf("red.png", "blue.png"))
        fixture.start("7")

        val played = mutableListOf<Int>()
        fixture.runUntil {
            fixture.player.channelPlayer.playingMedia?.id?.number?.let { if (played.lastOrNull() != it) played += it }
            played.size >= 4
        }
        assertEquals(listOf(1, 2, 1, 2), played.take(4))
        assertTrue(contentFile("red.png").exists() && contentFile("blue.png").exists())
    }

    @Test
    fun unchangedSerialIsAnsweredUpToDate() {
        fixture.sequence("7", 3, listOf(fixture.image("red.png", Fixture.RED)), listOf("red.png"))
        fixture.start("7")
        assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.serial == 3 })

        fixture.player.refreshSequence()
        assertTrue(fixture.runUntil { fixture.logged("Content is up to date") })
        assertEquals(3, fixture.player.playerContent.sequence?.serial)
    }

    @Test
    fun unknownPlayerIdShowsInvalidPlayerId() {
        val activity = fixture.start("7")
        val expected = activity.getString(R.string.loading_error_invalid_player_id)
        assertTrue(fixture.runUntil { loadingError(activity) == expected })
    }

    @Test
    fun unreachableServerShowsConnectionFailed() {
        val closedServer = signageserver.SignageServer(temporaryFolder.newFolder()).start()
        val url = closedServer.url
        closedServer.close()
        val activity = fixture.start("7", url)
        val expected = activity.getString(R.string.loading_error_connection_failed)
        assertTrue(fixture.runUntil(30_000) { loadingError(activity) == expected })
    }

    @Test
    fun downloadWithWrongMd5IsRejected() {
        val good = fixture.image("red.png", Fixture.RED)
        val bad = fixture.image("blue.png", Fixture.BLUE).replace(Regex("md5=\"[0-9a-f]+\""), "md5=\"0123456789abcdef0123456789abcdef\"")
        fixture.sequence("7", 1, listOf(good, bad), listOf("red.png", "blue.png"))
        val activity = fixture.start("7")

        val expected = activity.getString(R.string.loading_error_cannot_load_content)
        assertTrue(fixture.runUntil { loadingError(activity) == expected })
        // The log reaches its buffer through the main looper.
        assertTrue(fixture.runUntil { fixture.logged("Download of 'blue.png' failed: MD5 mismatch") })
        assertFalse(contentFile("blue.png").exists())
        assertFalse(fixture.player.playerContent.complete)
    }

    @Test
    fun expressStatusIsPostedAtStart() {
        fixture.sequence("7", 1, listOf(fixture.image("red.png", Fixture.RED)), listOf("red.png"))
        fixture.start("7")
        // A solid screen is captured three times, 3 s apart, before the status goes out.
        assertTrue(fixture.runUntil(20_000) { fixture.received("update-actions-7").isNotEmpty() })
        val status = fixture.received("update-actions-7").first().readText()
        assertTrue(status.contains("<express_status") && status.contains("sequence_serial=\"1\""))
    }

    @Test
    fun setupAndServerUrlSwitchTheSourceOfTheContent() {
        fixture.sequence("7", 1, listOf(fixture.image("red.png", Fixture.RED)), listOf("red.png"))
        fixture.sequence("8", 2, listOf(fixture.image("red.png", Fixture.RED)), listOf("red.png"))
        fixture.start("7")
        assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.serial == 1 })

        fixture.player.setup("8")
        assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.serial == 2 })
        assertEquals("8", Preferences.getInstance(fixture.app).playerId)

        Fixture(temporaryFolder.newFolder()).use { other ->
            other.sequence("8", 5, listOf(other.image("blue.png", Fixture.BLUE)), listOf("blue.png"))
            fixture.player.setServerUrl(other.server.url)
            assertTrue(fixture.runUntil { fixture.player.playerContent.sequence?.serial == 5 })
            assertEquals(other.server.url, Preferences.getInstance(fixture.app).serverUrl)
        }
    }
}
