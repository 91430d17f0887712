package com.melnetix.androidplayer

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.time.Duration
import java.time.LocalDateTime
import java.util.Date
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Master and slave on loopback: each socket gets its own free port, and each side's broadcasts go
 * to the other's port, as a broadcast reaches the other machines of the team.
 */
@RunWith(RobolectricTestRunner::class)
class SyncTeamTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()
    private lateinit var fixture: Fixture
    /**
     * Both sockets are open at the same time, so the two ports differ. They are closed at once so
     * the team sockets can bind them.
     */
    private val ports = DatagramSocket().use { a -> DatagramSocket().use { b -> a.localPort to b.localPort } }
    private val masterPort = ports.first
    private val slavePort = ports.second

    @Before
    fun setUp() {
        fixture = Fixture(temporaryFolder.root)
    }

    @After
    fun tearDown() = fixture.close()

    /** Binds the next team socket to the port and sends its broadcasts to the other port. */
    private fun pointAt(port: Int, broadcastPort: Int) {
        Preferences.getInstance(fixture.app).syncTeamPort = port
        Preferences.getInstance(fixture.app).syncTeamBroadcastAddress = InetSocketAddress("127.0.0.1", broadcastPort)
    }

    /** Player 7 plays red then blue in turn, in sync team 5. */
    private fun teamSequence(isMaster: Boolean, durationMs: Long) {
        val files = listOf(fixture.image("red.png", Fixture.RED), fixture.image("blue.png", Fixture.BLUE))
        fixture.sequence("7", 1, files, listOf("red.png", "blue.png"), durationMs, attributes = """syncTeamId="5"""")
        // The fixture writes isSyncTeamMaster="false". The replace sets the wanted role.
        File(fixture.folder, "sequences/7.xml").apply { writeText(readText().replace("isSyncTeamMaster=\"false\"", "isSyncTeamMaster=\"$isMaster\"")) }
    }

    /** Whether the app logged a line with the text in this test (the log outlives each test). */
    private val started = Date()
    /**
     * Entries from before this test started are skipped, because the log buffer is shared between
     * tests.
     */
    private fun logged(text: String) = (0 until AppLog.logBuffer.size).map { AppLog.logBuffer[it] }
        .any { !it.date.before(started) && text in it.message }

    /**
     * Channel 1's first frame, where the fixture puts the items. This throws if no sequence is
     * loaded.
     */
    private val playlist get() = fixture.player.playerContent.sequence!!.channels[1]!!.frames[0].playlist

    private val wifiLocks get() = shadowOf(fixture.app.getSystemService(Context.WIFI_SERVICE) as WifiManager).activeLockCount

    @Test
    fun slavePlayerPlaysTheMastersMediaOnTheMastersClock() {
        teamSequence(isMaster = false, durationMs = 60_000)
        // Order matters: each team socket takes the port set just before it is created. So the
        // master is made here and the player only after the second pointAt.
        pointAt(masterPort, slavePort)
        val master = SyncTeamMaster(fixture.app, 5)
        try {
            pointAt(slavePort, masterPort)
            fixture.start("7")
            assertTrue(fixture.runUntil { logged("Joined sync team as Slave") })
            // One of the locks belongs to the master made here. The count drops to 1 once it is
            // closed.
            assertEquals(2, wifiLocks)
            HostApplication.runFor(300)

            val items = playlist.groups[0].items
            val now = LocalDateTime.now()
            // Playback began two seconds ago on this machine's nanoTime clock.
            val startTime = System.nanoTime() - 2_000_000_000
            // The master plays items[1] with items[0] next, so a switch to items[1] shows that the
            // slave followed the update.
            master.updatePlaybackState(SyncTeamPlaybackState(1, playlist.mediaIndexOf(items[1], now), playlist.mediaIndexOf(items[0], now), startTime))
            assertTrue(fixture.runUntil { fixture.player.channelPlayer.playingMedia == items[1] })
            // Both clocks are this machine's, so the offset the slave measured must put the start
            // within the 16 ms that PlaybackSync counts as in sync.
            assertTrue(abs(fixture.player.channelPlayer.playingTimeOffset - startTime) <= 16_000_000)
        } finally {
            master.close()
        }
        assertEquals(1, wifiLocks)
    }

    @Test
    fun masterPlayerSendsItsPlayingMediaToTheSlave() {
        // The master sends its state as it changes, so a slave joining late catches up with the
        // next media.
        teamSequence(isMaster = true, durationMs = 1000)
        pointAt(masterPort, slavePort)
        fixture.start("7")
        // The master must be playing before the slave's socket takes the other port.
        assertTrue(fixture.runUntil { fixture.player.channelPlayer.playingMedia != null })
        pointAt(slavePort, masterPort)
        val slave = SyncTeamSlave(fixture.app, 5) {}
        try {
            assertTrue(fixture.runUntil {
                val state = slave.getPlaybackState()
                // The slave's state must name the same media with a start within 16 ms.
                playlist.mediaAtIndex(state.mediaIndex) == fixture.player.channelPlayer.playingMedia &&
                    abs(state.timeOffset - fixture.player.channelPlayer.playingTimeOffset) <= 16_000_000
            })
        } finally {
            slave.close()
        }
    }

    @Test
    fun messagesSurviveEncodingAndForeignOrShortOnesAreDropped() {
        val messages = listOf(SyncTeamMasterDiscover, SyncTeamMasterAnnounce, SyncTeamClockRequest(1),
            SyncTeamClockResponse(1, 2, 3), SyncTeamPlaybackUpdate(7, 1, 100, 200, 2, -1, 12345), SyncTeamPlaybackAck(7))
        for (message in messages) {
            // The team id is encoded, so decoding with another id gives null.
            val buffer = message.encodeMessage(5)
            assertEquals(message, decodeMessage(buffer.array(), buffer.limit(), 5))
            assertNull(decodeMessage(buffer.array(), buffer.limit(), 6))
            // One byte short of the message. A message of 8 bytes or less is cut to 7, so the
            // header alone is also too short.
            assertNull(decodeMessage(buffer.array(), if (buffer.limit() > 8) buffer.limit() - 1 else 7, 5))
        }
        // A position of -1 means no media index.
        assertNull(mediaIndexOrNull(200, -1))

        val before = System.nanoTime()
        // Each call stamps the current time, so the request stamped first cannot be later than the
        // response.
        val request = SyncTeamClockRequest(0).timestampBeforeTransmit() as SyncTeamClockRequest
        val response = SyncTeamClockResponse(1, 2, 0).timestampBeforeTransmit() as SyncTeamClockResponse
        assertTrue(request.originTimestamp in before..response.transmitTimestamp)
        // Only the transmit timestamp is replaced; the other fields are kept.
        assertEquals(SyncTeamClockResponse(1, 2, response.transmitTimestamp), response)
    }

    @Test
    fun clockTakesTheOffsetOfTheSampleWithTheSmallestRoundTrip() {
        // Keeps the last 2 samples.
        val clock = SyncTeamClock(2)
        assertFalse(clock.isSynchronized)
        // With no sample, no time can be mapped and the result is Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, clock.toLocalTime(1000))

        // Offset ((150-100)+(160-130))/2 = 40, round trip (130-100)-(160-150) = 20, local time
        // 1000-40 = 960.
        clock.adjust(100, 150, 160, 130)
        assertEquals(listOf(40L, 20L, 0L, 960L), listOf(clock.offset, clock.rtt, clock.jitter, clock.toLocalTime(1000)))
        // Offset 60 with round trip 80 is kept in the history but does not win.
        clock.adjust(200, 300, 310, 290)
        assertEquals(listOf(40L, 20L, 14L), listOf(clock.offset, clock.rtt, clock.jitter))
        // A third sample overwrites the first, so the best round trip left is this one's.
        clock.adjust(0, 55, 60, 55)
        assertEquals(listOf(30L, 50L, 21L), listOf(clock.offset, clock.rtt, clock.jitter))

        clock.reset()
        assertFalse(clock.isSynchronized)
        // Samples from before the reset are gone, whatever their round trip.
        clock.adjust(1000, 1100, 1100, 1100)
        assertEquals(listOf(50L, 100L), listOf(clock.offset, clock.rtt))
    }

    /** Runs the looper until the socket receives a team 5 message that matches, and gives it. */
    private fun DatagramSocket.await(timeoutMillis: Long = 3000, predicate: (SyncTeamPacket) -> Boolean): SyncTeamPacket? {
        // A short timeout lets receive return, so runUntil can run the looper between tries.
        soTimeout = 5
        var found: SyncTeamPacket? = null
        fixture.runUntil(timeoutMillis) {
            try {
                while (found == null) {
                    // A datagram longer than 64 bytes is cut to 64 bytes.
                    val datagram = DatagramPacket(ByteArray(64), 64).also { receive(it) }
                    decodeMessage(datagram.data, datagram.length, 5)
                        ?.let { SyncTeamPacket(datagram.socketAddress as InetSocketAddress, it, System.nanoTime()) }
                        ?.takeIf(predicate)?.let { found = it }
                }
            } catch (e: SocketTimeoutException) {
            }
            found != null
        }
        return found
    }

    private fun DatagramSocket.send(message: SyncTeamMessage, address: InetSocketAddress) {
        // Stamped just before encoding, so the timestamp is the send time.
        val buffer = message.timestampBeforeTransmit().encodeMessage(5)
        send(DatagramPacket(buffer.array(), buffer.limit(), address))
    }

    @Test
    fun masterRepeatsAnUpdateToAPeerUntilItIsAcked() {
        pointAt(masterPort, slavePort)
        val master = SyncTeamMaster(fixture.app, 5)
        val address = InetSocketAddress("127.0.0.1", masterPort)
        try {
            // Bound to the port the master sends its broadcasts to.
            DatagramSocket(slavePort).use { peer ->
                // A clock request makes the sender a peer and is answered with its origin time.
                peer.send(SyncTeamClockRequest(0), address)
                assertNotNull(peer.await { (it.message as? SyncTeamClockResponse)?.receiveTimestamp?.let { it > 0 } == true })

                master.updatePlaybackState(SyncTeamPlaybackState(1, MediaIndex(100, 2), null, 12345))
                val update = SyncTeamPlaybackUpdate(1, 1, 100, 0, 2, -1, 12345)
                // A second copy before any ack shows that the update is repeated.
                assertNotNull(peer.await { it.message == update })
                assertNotNull(peer.await { it.message == update })
                peer.send(SyncTeamPlaybackAck(1), address)
                // Drains repeats that were already on their way before the ack was handled.
                peer.await(300) { false }
                assertNull(peer.await(500) { it.message is SyncTeamPlaybackUpdate })
            }
        } finally {
            master.close()
        }
    }

    @Test
    fun slaveAcksNewAndRepeatedSerialsDropsOlderOnesAndRediscoversAfterSilence() {
        pointAt(slavePort, masterPort)
        var updates = 0
        val slave = SyncTeamSlave(fixture.app, 5) { updates++ }
        try {
            DatagramSocket(masterPort).use { master ->
                val address = master.await { it.message == SyncTeamMasterDiscover }!!.address
                master.send(SyncTeamMasterAnnounce, address)
                val request = master.await { it.message is SyncTeamClockRequest }!!
                // Echoes the request's origin and gives its arrival time as the receive time. The
                // transmit time is stamped by send.
                master.send(SyncTeamClockResponse((request.message as SyncTeamClockRequest).originTimestamp, request.timestamp, 0), address)

                val update = SyncTeamPlaybackUpdate(5, 1, 100, 0, 2, -1, System.nanoTime())
                master.send(update, address)
                assertNotNull(master.await { it.message == SyncTeamPlaybackAck(5) })
                assertEquals(MediaIndex(100, 2), slave.getPlaybackState().mediaIndex)
                // A repeat (its ack was lost) is acked again without a new playback update.
                master.send(update, address)
                assertNotNull(master.await { it.message == SyncTeamPlaybackAck(5) })
                // The repeat was acked but did not call the update callback again.
                assertEquals(1, updates)

                // Nine older serials are stale; the tenth is taken as a restarted master.
                repeat(9) { master.send(update.copy(serial = 3, mediaIndexPosition = 0), address) }
                assertNull(master.await(500) { it.message is SyncTeamPlaybackAck })
                master.send(update.copy(serial = 3, mediaIndexPosition = 0), address)
                assertNotNull(master.await { it.message == SyncTeamPlaybackAck(3) })
                assertEquals(MediaIndex(100, 0), slave.getPlaybackState().mediaIndex)

                // Five seconds without the master send the slave back to discovery.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
                assertTrue(logged("Leaving sync team: master stopped responding"))
                assertNotNull(master.await { it.message == SyncTeamMasterDiscover })
            }
        } finally {
            slave.close()
        }
    }
}
