/*
 * Runs the master side of a sync team over UDP. It answers discovery and clock requests from
 * peers, broadcasts an announcement every second, and resends playback updates to each peer until
 * that peer acknowledges the current serial. A dedicated thread blocks on the socket and offers
 * decoded packets into a receive channel, which a main-thread coroutine drains. Outgoing packets
 * go through a transmit channel drained on the IO dispatcher, where each is timestamped, encoded
 * and sent. Call close() to cancel the jobs, close the socket and release the Wi-Fi lock.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.os.SystemClock
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.net.SocketException
import kotlin.concurrent.thread
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException

class SyncTeamMaster(context: Context, val teamId: Int) {
    private val mainScope = MainScope()

    private val preferences = Preferences.getInstance(context)

    private val wifiLock = createWifiLock(context)
    private val socket = createSyncTeamSocket(preferences.syncTeamPort)
    private val broadcastAddress = preferences.syncTeamBroadcastAddress

    /**
     * Each channel buffers up to 64 packets. offer() drops a packet when the channel is full, so
     * the receive thread and senders never block.
     */
    private val receiveChannel = Channel<SyncTeamPacket>(64)
    private val transmitChannel = Channel<SyncTeamPacket>(64)

    /**
     * Keyed by sender address. An entry is created by a clock request or playback ack and pruned
     * after more than 5000 ms of silence.
     */
    private val peers = HashMap<InetSocketAddress, PeerInfo>()
    private var playbackState: SyncTeamPlaybackState = SyncTeamPlaybackState()

    private var announceJob: Job? = null

    private var syncPlaybackStateJob: Job? = null
    /**
     * Bumped once per distinct state. A peer is up to date when its acknowledged serial equals
     * this value.
     */
    internal var playbackSerial = 0

    init {
        AppLog.info("Joining sync team id $teamId as the master...")

        wifiLock.acquire()

        // Receive Channel Consumer.
        mainScope.launch(Dispatchers.Main) {
            for (packet in receiveChannel) {
                receivePacket(packet)
            }
        }

        // Transmit Channel Consumer.
        mainScope.launch(Dispatchers.IO) {
            for (packet in transmitChannel) {
                transmitPacket(packet)
            }
        }

        // Start Threads.
        thread(name = "SyncTeamMaster") {
            receiveLoop()
        }
        startAnnounce()
    }

    fun close() {
        stopAnnounce()
        syncPlaybackStateJob?.cancel()

        // Closing the socket unblocks receive() in receiveLoop with a SocketException, which ends
        // that thread quietly.
        mainScope.launch(Dispatchers.IO) {
            socket.close()
        }

        // Cancelling the channels ends both consumer loops and discards any queued packets.
        receiveChannel.cancel()
        transmitChannel.cancel()

        if (wifiLock.isHeld) {
            wifiLock.release()
        }
    }

    fun updatePlaybackState(state: SyncTeamPlaybackState) {
        // A state equal to the current one keeps the serial and sends nothing.
        if (state != playbackState) {
            playbackState = state
            playbackSerial++

            syncPlaybackState()
        }
    }

    private fun receiveLoop() {
        try {
            val buffer = ByteArray(MAX_MSG_SIZE)
            val bufferPacket = DatagramPacket(buffer, buffer.size)

            while (true) {
                socket.receive(bufferPacket)

                // Taken right after receive() returns. It becomes receiveTimestamp in the clock
                // response.
                val timestamp = System.nanoTime()
                val address = bufferPacket.socketAddress as InetSocketAddress
                // Only length bytes of the reused buffer are decoded. A null result skips the
                // datagram.
                val message = decodeMessage(
                    bufferPacket.data,
                    bufferPacket.length,
                    teamId
                ) ?: continue

                receiveChannel.offer(
                    SyncTeamPacket(
                        address = address,
                        message = message,
                        timestamp = timestamp
                    )
                )
            }
        } catch (e: SocketException) {
            // A SocketException on a closed socket is the normal shutdown path. Any other
            // SocketException is rethrown and ends the thread.
            if (!socket.isClosed) {
                throw e
            }
        } catch (ignored: ClosedSendChannelException) {
            // Ignored.
        }
    }

    @MainThread
    private fun receivePacket(packet: SyncTeamPacket) {
        when (val message = packet.message) {
            SyncTeamMasterDiscover -> {
                // Discovery is answered only to the sender, not broadcast.
                sendMessage(packet.address, SyncTeamMasterAnnounce)
            }

            is SyncTeamClockRequest -> {
                recordPeerPresence(packet.address)

                // Echoes the peer's originTimestamp. transmitTimestamp is 0 here; transmitPacket
                // calls timestampBeforeTransmit just before encoding.
                sendMessage(
                    packet.address, SyncTeamClockResponse(
                        originTimestamp = message.originTimestamp,
                        receiveTimestamp = packet.timestamp,
                        transmitTimestamp = 0L
                    )
                )
            }

            is SyncTeamPlaybackAck -> {
                recordPeerPresence(packet.address)
                // recordPeerPresence has just inserted or refreshed this address, so the lookup is
                // non-null.
                val peerInfo = peers[packet.address]!!
                // max stops a late, older ack from lowering the serial. For example, an ack of 3
                // arriving after an ack of 5 leaves 5.
                peerInfo.playbackSerial = max(peerInfo.playbackSerial, message.serial)
            }

            else -> {
                // Ignored.
            }
        }
    }

    @MainThread
    private fun recordPeerPresence(address: InetSocketAddress) {
        val timestamp = SystemClock.uptimeMillis()
        // Example of pruning: a peer last seen at 10000 ms is removed when any peer is recorded at
        // 15001 ms.
        val peerInfo = peers.getOrPut(address, { PeerInfo() })

        peerInfo.lastSeen = timestamp
        // Drop peers not heard from in the last 5 seconds.
        peers.values.removeAll { timestamp - it.lastSeen > 5000L }
    }

    @MainThread
    private fun startAnnounce() {
        announceJob?.cancel()
        // Runs on MainScope's main dispatcher and repeats until stopAnnounce or close cancels it.
        announceJob = mainScope.launch {
            while (true) {
                sendBroadcastMessage(SyncTeamMasterAnnounce)

                delay(1000L)
            }
        }
    }

    @MainThread
    private fun stopAnnounce() {
        announceJob?.cancel()
        announceJob = null
    }

    @MainThread
    private fun syncPlaybackState() {
        // Only the newest state is pushed. The update message is built once, when the job starts.
        syncPlaybackStateJob?.cancel()
        syncPlaybackStateJob = mainScope.launch {
            val playbackUpdate = SyncTeamPlaybackUpdate(
                serial = playbackSerial,
                channelId = playbackState.channelId,
                mediaIndexTime = playbackState.mediaIndex?.time ?: 0L,
                nextMediaIndexTime = playbackState.nextMediaIndex?.time ?: 0L,
                mediaIndexPosition = playbackState.mediaIndex?.position ?: -1,
                nextMediaIndexPosition = playbackState.nextMediaIndex?.position ?: -1,
                timeOffset = playbackState.timeOffset
            )

            // Loops until every known peer has acked the current serial. With no peers, all() is
            // true and nothing is sent. Example: at serial 4, with peers at 4 and 3, only the
            // second gets the update, every 100 ms.
            while (!peers.values.all { it.playbackSerial == playbackSerial }) {
                for (peer in peers) {
                    if (peer.value.playbackSerial != playbackSerial) {
                        sendMessage(peer.key, playbackUpdate)
                    }
                }

                delay(100L)
                // Peers are pruned here too, since a peer that went away sends nothing that
                // would prune it.
                peers.values.removeAll { SystemClock.uptimeMillis() - it.lastSeen > 5000L }
            }
        }
    }

    /**
     * The offer result is ignored, so a full channel silently drops the message. Announcements and
     * updates are repeated anyway.
     */
    private fun sendMessage(address: InetSocketAddress, message: SyncTeamMessage) {
        transmitChannel.offer(
            SyncTeamPacket(
                address = address,
                message = message
            )
        )
    }

    private fun sendBroadcastMessage(message: SyncTeamMessage) {
        transmitChannel.offer(
            SyncTeamPacket(
                address = broadcastAddress,
                message = message
            )
        )
    }

    @WorkerThread
    private fun transmitPacket(packet: SyncTeamPacket) {
        try {
            val buffer = packet.message
                .timestampBeforeTransmit()
                .encodeMessage(teamId)

            // Sends the encoded bytes up to buffer.limit(). Send failures are swallowed below, so
            // delivery relies on the repeating senders.
            socket.send(
                DatagramPacket(
                    buffer.array(), buffer.limit(), packet.address
                )
            )
        } catch (e: IOException) {
            // Ignored.
        }
    }

    /**
     * lastSeen is in uptimeMillis. playbackSerial is the highest serial the peer has acked.
     */
    internal data class PeerInfo(
        var lastSeen: Long = 0L,
        var playbackSerial: Int = 0
    )
}
