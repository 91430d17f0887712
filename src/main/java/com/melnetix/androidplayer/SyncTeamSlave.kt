/*
 * Acts as the follower side of a UDP sync team. It broadcasts discovery messages until a master
 * announces itself, then polls that master for clock samples and applies its numbered playback
 * updates. A background thread decodes incoming datagrams and passes them through a channel to the
 * main dispatcher, where packet handling and state changes run. Outgoing messages go through a
 * second channel to an IO coroutine that writes the socket. When the master timer fires, the
 * master is dropped, the clock is reset and discovery restarts. Callers must call close to stop
 * the coroutines and release the socket and wifi lock.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.net.wifi.WifiManager
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.consumeEach

class SyncTeamSlave(
    val context:           Context,
    val teamId:            Int,
    val onPlaybackUpdate:  () -> Unit
) {
    private val mainScope = MainScope()
    private val preferences = Preferences.getInstance(context)
    private val wifiLock: WifiManager.WifiLock = createWifiLock(context)
    private val socket: DatagramSocket = createSyncTeamSocket(preferences.syncTeamPort)
    private val broadcastAddress = preferences.syncTeamBroadcastAddress
    /**
     * Both channels buffer up to 64 packets, and offer drops a packet instead of waiting when the
     * buffer is full.
     */
    private val receiveChannel  = Channel<SyncTeamPacket>(64)
    private val transmitChannel = Channel<SyncTeamPacket>(64)

    private var discoverJob: Job? = null
    private var masterAddress: InetSocketAddress? = null

    /**
     * Reset on every packet from the current master, so it fires only after the master goes
     * silent.
     */
    private val masterTimeout = Timer(5000) { onMasterTimeout() }

    private var clockSyncJob: Job? = null
    private val clock = SyncTeamClock()
    /**
     * The action resets its own timer, so the clock is logged repeatedly rather than once.
     */
    private var logClockTimer = Timer(15000) {
        it.reset()
        logClock()
    }

    private var remotePlaybackState = SyncTeamPlaybackState()
    private var localPlaybackState = SyncTeamPlaybackState()
    /**
     * Serial of the last applied playback update; the counter below counts consecutive updates
     * carrying an older serial.
     */
    private var playbackSerial = 0
    private var rejectedPlaybackSerialCounter = 0

    init {
        AppLog.info("Joining sync team id $teamId...")
        wifiLock.acquire()

        // Packet handling runs on Main so the fields below are changed from one thread; sending
        // runs on IO because socket.send can block.
        mainScope.launch(Dispatchers.Main) { receiveChannel.consumeEach { receivePacket(it) } }
        mainScope.launch(Dispatchers.IO) { transmitChannel.consumeEach { transmitPacket(it) } }

        // socket.receive blocks, so the receive loop gets its own thread rather than a coroutine.
        thread(name = "SyncTeamReceiveLoop") { receiveLoop() }

        startDiscover()

        logClockTimer.start()
    }

    /**
     * The returned state has already been mapped to the local clock, or is the default state while
     * the clock is unsynchronized.
     */
    fun getPlaybackState(): SyncTeamPlaybackState {
        return localPlaybackState
    }

    fun close() {
        stopDiscover()
        stopClockSync()

        // Closing the socket unblocks the receive thread, which then ends through the
        // SocketException branch.
        mainScope.launch(Dispatchers.IO) {
            socket.close()
        }

        receiveChannel.cancel()
        transmitChannel.cancel()

        masterTimeout.stop()
        logClockTimer.stop()

        if (wifiLock.isHeld) {
            wifiLock.release()
        }
    }

    private fun receiveLoop() {
        try {
            val array = ByteArray(MAX_MSG_SIZE)
            val datagram = DatagramPacket(array, array.size)
            while (true) {
                socket.receive(datagram)
                // Taken straight after receive and before decoding, so the clock sample's arrival
                // time leaves out the decode and channel delays.
                val timestamp = System.nanoTime()
                val address = datagram.socketAddress as InetSocketAddress
                // Datagrams that decodeMessage rejects with null are skipped.
                val message = decodeMessage(datagram.data, datagram.length, teamId) ?: continue
                receiveChannel.offer(SyncTeamPacket(address, message, timestamp))
            }
        }
        catch (e: SocketException) {
            // A SocketException on a closed socket is the normal shutdown path and is not
            // rethrown.
            if (!socket.isClosed) {
                throw e
            }
        }
        catch (e: ClosedSendChannelException) { }
    }

    private fun receivePacket(packet: SyncTeamPacket) {
        // Until a master is known only announcements matter; after that, packets from any other
        // address are ignored.
        if (masterAddress == null) {
            receivePacketFromNetwork(packet)
        }
        else if (packet.address == masterAddress) {
            receivePacketFromMaster(packet)
        }
    }

    private fun receivePacketFromNetwork(packet: SyncTeamPacket) {
        val message = packet.message
        if (message is SyncTeamMasterAnnounce) {
            AppLog.info("Joined sync team as Slave: Master is ${packet.address.hostString}")
            masterAddress = packet.address
            stopDiscover()
            startClockSync()
            masterTimeout.start()
        }
    }

    private fun receivePacketFromMaster(packet: SyncTeamPacket) {
        masterTimeout.reset()

        val message = packet.message
        if (message is SyncTeamClockResponse) {
            // The playback state is recomputed only when a clock sample actually moves the offset.
            val offsetBefore = clock.offset
            clock.adjust(
                message.originTimestamp,
                message.receiveTimestamp,
                message.transmitTimestamp,
                packet.timestamp
            )
            if (clock.offset != offsetBefore) {
                updatePlaybackState()
            }
        }
        else if (message is SyncTeamPlaybackUpdate) {
            if (acceptPlaybackUpdate(message)) {
                // Every accepted update is acknowledged, including a repeat of the current serial,
                // but the state is rebuilt only for a new serial.
                sendMessage(SyncTeamPlaybackAck(message.serial))

                if (playbackSerial != message.serial) {
                    playbackSerial = message.serial
                    remotePlaybackState = SyncTeamPlaybackState(
                        message.channelId,
                        mediaIndexOrNull(message.mediaIndexTime, message.mediaIndexPosition),
                        mediaIndexOrNull(message.nextMediaIndexTime, message.nextMediaIndexPosition),
                        message.timeOffset
                    )
                    updatePlaybackState()
                }
            }
        }
    }

    private fun acceptPlaybackUpdate(message: SyncTeamPlaybackUpdate): Boolean {
        // Example: with playbackSerial at 50 and a restarted master sending serial 1, the first
        // nine such updates are rejected. The tenth resets the serial to 0 and is accepted. Any
        // accepted update clears the counter.
        if (message.serial < playbackSerial) {
            if (++rejectedPlaybackSerialCounter < 10) {
                return false
            }
            AppLog.info("Sync team master has been reset")
            playbackSerial = 0
        }
        rejectedPlaybackSerialCounter = 0
        return true
    }

    private fun updatePlaybackState() {
        // remotePlaybackState.timeOffset is in master time, and clock.toLocalTime shifts it into
        // this device's time.
        val state: SyncTeamPlaybackState = if (clock.isSynchronized) {
            SyncTeamPlaybackState(
                remotePlaybackState.channelId,
                remotePlaybackState.mediaIndex,
                remotePlaybackState.nextMediaIndex,
                clock.toLocalTime(remotePlaybackState.timeOffset)
            )
        }
        else {
            SyncTeamPlaybackState()
        }
        // onPlaybackUpdate fires only when the mapped state is unequal to the previous one.
        if (localPlaybackState != state) {
            localPlaybackState = state
            onPlaybackUpdate()
        }
    }

    private fun onMasterTimeout() {
        AppLog.warn("Leaving sync team: master stopped responding")
        masterAddress = null
        stopClockSync()
        startDiscover()
        clock.reset()
    }

    private fun startDiscover() {
        discoverJob?.cancel()
        discoverJob = mainScope.launch {
            // Sends four quick broadcasts 100 ms apart, then one per second, logging a wait
            // message after every 15.
            for (_i in 0 until 4) {
                sendBroadcastMessage(SyncTeamMasterDiscover)
                delay(100L)
            }
            while (true) {
                for (_i in 0 until 15) {
                    sendBroadcastMessage(SyncTeamMasterDiscover)
                    delay(1000L)
                }
                AppLog.info("Waiting for sync team master")
            }
        }
    }

    private fun stopDiscover() {
        discoverJob?.cancel()
        discoverJob = null
    }

    private fun startClockSync() {
        clockSyncJob?.cancel()
        clockSyncJob = mainScope.launch {
            while (true) {
                sendClockRequest()
                // Sends a clock request every 128 ms for as long as a master is known.
                delay(128L)
            }
        }
    }

    private fun stopClockSync() {
        clockSyncJob?.cancel()
        clockSyncJob = null
    }

    private fun logClock() {
        if (clock.offset == Long.MAX_VALUE) {
            return
        }
        // Example: an offset of 1_500_000 nanoseconds is printed as 1.50 ms.
        AppLog.info("Sync team clock: offset=${"%.2f".format(clock.offset * 1e-6)}, rtt=${"%.2f".format(clock.rtt * 1e-6)}, jitter=${"%.2f".format(clock.jitter * 1e-6)} ms")
    }

    private fun sendClockRequest() {
        // The 0L origin goes through timestampBeforeTransmit just before it is encoded.
        sendMessage(SyncTeamClockRequest(0L))
    }

    private fun sendMessage(message: SyncTeamMessage) {
        // Depends on masterAddress being set, which is the case after a master announcement.
        transmitChannel.offer(SyncTeamPacket(masterAddress!!, message))
    }

    private fun sendBroadcastMessage(message: SyncTeamMessage) {
        transmitChannel.offer(SyncTeamPacket(broadcastAddress, message))
    }

    private fun transmitPacket(packet: SyncTeamPacket) {
        try {
            val buffer = packet.message.timestampBeforeTransmit().encodeMessage(teamId)
            // The IOException branch drops a packet whose send failed, and the discovery and clock
            // loops keep sending.
            socket.send(DatagramPacket(buffer.array(), buffer.limit(), packet.address))
        }
        catch (e: IOException) { }
    }
}
