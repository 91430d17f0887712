/*
 * Robolectric test of the sync output. A player whose sequence carries a syncOutputUrl pointing at
 * a local SyncOutputPeer sends that peer the playlist as JSON text. It then sends binary
 * playback-state messages and answers the peer's clock requests. The nested use blocks close the
 * fixture first and then the peer.
 */
package com.melnetix.androidplayer

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import syncoutput.SyncOutputPeer

@RunWith(RobolectricTestRunner::class)
class SyncOutputTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()

    @Test
    fun peerReceivesThePlaylistAndThePlaybackStateAndGetsTheClock() {
        SyncOutputPeer().start().use { peer ->
            Fixture(temporaryFolder.root).use { fixture ->
                val files = listOf(fixture.image("red.png", Fixture.RED), fixture.image("blue.png", Fixture.BLUE))
                // Sequence 7 plays red then blue, with the peer's url passed as extra attributes.
                fixture.sequence("7", 1, files, listOf("red.png", "blue.png"), attributes = """syncOutputUrl="${peer.url}"""")
                fixture.start("7")

                assertTrue(fixture.runUntil { peer.texts.isNotEmpty() })
                // The first text message is parsed with Klaxon; each playlist entry's url must be
                // the fixture server's files path, in playlist order.
                val playlist = (Parser.default().parse(StringBuilder(peer.texts[0])) as JsonObject).array<JsonObject>("playlist")!!
                assertEquals(listOf("red.png", "blue.png").map { "${fixture.server.url}/files/$it" }, playlist.map { it.string("url") })
                // Type 3: the playing media's playlist index at byte 8, the next one's at 12, the
                // start time in milliseconds at 16.
                assertTrue(fixture.runUntil {
                    // Indexes 0 and 1 are the two media, so the next index is 1 minus the playing
                    // one; the start time only has to be a number.
                    peer.binaries.any { it.getInt(0) == 3 && it.getInt(8) in 0..1 && it.getInt(12) == 1 - it.getInt(8) && !it.getDouble(16).isNaN() }
                })

                // nanoTime times 1e-6 is milliseconds on the monotonic clock, the unit the
                // response times are compared in.
                val before = System.nanoTime() * 1e-6
                peer.requestClock(1234.5)
                assertTrue(fixture.runUntil { peer.binaries.any { it.getInt(0) == 2 } })
                // Type 2 echoes the origin with the player's receive and send times.
                val response = peer.binaries.first { it.getInt(0) == 2 }
                assertEquals(1234.5, response.getDouble(8), 0.0)
                // The receive time is not before the request and not after the send time, which in
                // turn is not after now, so both fall within the exchange.
                assertTrue(before <= response.getDouble(16) && response.getDouble(16) <= response.getDouble(24))
                assertTrue(response.getDouble(24) <= System.nanoTime() * 1e-6)
            }
        }
    }
}
