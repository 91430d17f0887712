/*
 * Encodes and decodes the fixed-layout UDP messages a sync team exchanges, and provides the
 * socket, Wi-Fi lock and small lookup helpers used around them. Every message starts with an
 * 8-byte header (magic short, version byte, type byte, team id int), followed by type-specific
 * fields at fixed byte offsets. decodeMessage returns null for foreign, truncated or unknown
 * packets, while encodeMessage writes with absolute puts and sets the buffer limit to the
 * message's length. Clock messages should pass through timestampBeforeTransmit immediately before
 * encodeMessage, so the stamped nanoTime is as close as possible to the send time.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.Buffer
import java.nio.ByteBuffer

private const val MAGIC: Short = 0x7473
private const val VERSION: Byte = 2

private const val MSG_MASTER_DISCOVER: Byte = 1
private const val MSG_MASTER_ANNOUNCE: Byte = 2
private const val MSG_CLOCK_REQUEST: Byte = 3
private const val MSG_CLOCK_RESPONSE: Byte = 4
private const val MSG_PLAYBACK_UPDATE: Byte = 5
private const val MSG_PLAYBACK_ACK: Byte = 6

internal const val MAX_MSG_SIZE = 64

private const val PORT = 22002

internal val BROADCAST_ADDRESS = InetSocketAddress("255.255.255.255", PORT)

/** Parse an encoded team message message in the packet. */
internal fun decodeMessage(packet: ByteArray, length: Int, teamId: Int): SyncTeamMessage? {
    // Wrapping with this length sets the limit to length, so an absolute read past it would throw;
    // each branch below checks the length before reading.
    val buf = ByteBuffer.wrap(packet, 0, length)

    // If the message is not valid, then return null
    if (length < 8) return null
    val magic = buf.getShort(0)
    val version = buf.get(2)
    val messageType = buf.get(3)
    val messageTeamId = buf.getInt(4)
    // A packet with another magic, version or team id is treated like garbage, so teams sharing
    // the port ignore each other.
    if (magic != MAGIC || version != VERSION || messageTeamId != teamId) return null

    return when (messageType) {
        MSG_MASTER_DISCOVER -> {
            SyncTeamMasterDiscover
        }

        MSG_MASTER_ANNOUNCE -> {
            SyncTeamMasterAnnounce
        }

        MSG_CLOCK_REQUEST -> {
            // A clock request is the header plus one 8-byte origin timestamp, 16 bytes in total.
            if (length >= 16) {
                val originTimestamp = buf.getLong(8)
                SyncTeamClockRequest(originTimestamp)
            } else {
                null
            }
        }

        MSG_CLOCK_RESPONSE -> {
            if (length >= 32) {
                val originTimestamp = buf.getLong(8)
                val receiveTimestamp = buf.getLong(16)
                val transmitTimestamp = buf.getLong(24)
                SyncTeamClockResponse(originTimestamp, receiveTimestamp, transmitTimestamp)
            } else {
                null
            }
        }

        MSG_PLAYBACK_UPDATE -> {
            // Layout: serial at 8, channel at 12, the two times at 16 and 24, the two positions at
            // 32 and 36, and the offset at 40, giving 48 bytes; the times come before the
            // positions, unlike the constructor's argument order.
            if (length >= 48) {
                val serial = buf.getInt(8)
                val channelId = buf.getInt(12)
                val mediaIndexTime = buf.getLong(16)
                val nextMediaIndexTime = buf.getLong(24)
                val mediaIndexPosition = buf.getInt(32)
                val nextMediaIndexPosition = buf.getInt(36)
                val timeOffset = buf.getLong(40)

                SyncTeamPlaybackUpdate(
                    serial = serial,
                    channelId = channelId,
                    mediaIndexTime = mediaIndexTime,
                    mediaIndexPosition = mediaIndexPosition,
                    nextMediaIndexTime = nextMediaIndexTime,
                    nextMediaIndexPosition = nextMediaIndexPosition,
                    timeOffset = timeOffset,
                )
            } else {
                null
            }
        }

        MSG_PLAYBACK_ACK -> {
            if (length >= 12) {
                val serial = buf.getInt(8)

                SyncTeamPlaybackAck(serial)
            } else {
                null
            }
        }

        else -> {
            null
        }
    }
}

/** Modify the transmit time in the sent message. */
internal fun SyncTeamMessage.timestampBeforeTransmit(): SyncTeamMessage {
    // Only the field stamped by this sender is replaced; for a response, the origin and receive
    // times carried over from the request stay as they are.
    return when (this) {
        is SyncTeamClockRequest -> copy(originTimestamp = System.nanoTime())
        is SyncTeamClockResponse -> copy(transmitTimestamp = System.nanoTime())
        else -> this
    }
}

/** Construct an encoded team message. */
internal fun SyncTeamMessage.encodeMessage(teamId: Int): ByteBuffer {
    // 64 bytes covers the largest message (48). Absolute puts leave the position at 0, so position
    // 0 to the limit is exactly the encoded message.
    val buf = ByteBuffer.allocate(MAX_MSG_SIZE)

    buf.putShort(0, MAGIC)
    buf.put(2, VERSION)
    buf.put(3, messageType)
    buf.putInt(4, teamId)

    when (this) {
        // Header-only messages end at byte 8.
        SyncTeamMasterDiscover -> {
            (buf as Buffer).limit(8)
        }

        SyncTeamMasterAnnounce -> {
            (buf as Buffer).limit(8)
        }

        is SyncTeamClockRequest -> {
            buf.putLong(8, originTimestamp)
            (buf as Buffer).limit(16)
        }

        is SyncTeamClockResponse -> {
            buf.putLong(8, originTimestamp)
            buf.putLong(16, receiveTimestamp)
            buf.putLong(24, transmitTimestamp)
            (buf as Buffer).limit(32)
        }

        is SyncTeamPlaybackUpdate -> {
            buf.putInt(8, serial)
            buf.putInt(12, channelId)
            buf.putLong(16, mediaIndexTime)
            buf.putLong(24, nextMediaIndexTime)
            buf.putInt(32, mediaIndexPosition)
            buf.putInt(36, nextMediaIndexPosition)
            buf.putLong(40, timeOffset)
            (buf as Buffer).limit(48)
        }

        is SyncTeamPlaybackAck -> {
            buf.putInt(8, serial)
            (buf as Buffer).limit(12)
        }
    }

    return buf
}

/**
 * This when has no else branch, so a new message subtype needs a branch here as well as in
 * encodeMessage and decodeMessage.
 */
private val SyncTeamMessage.messageType: Byte get() = when (this) {
    SyncTeamMasterDiscover -> MSG_MASTER_DISCOVER
    SyncTeamMasterAnnounce -> MSG_MASTER_ANNOUNCE
    is SyncTeamClockRequest -> MSG_CLOCK_REQUEST
    is SyncTeamClockResponse -> MSG_CLOCK_RESPONSE
    is SyncTeamPlaybackUpdate -> MSG_PLAYBACK_UPDATE
    is SyncTeamPlaybackAck -> MSG_PLAYBACK_ACK
}

internal fun createSyncTeamSocket(port: Int): DatagramSocket {
    // The socket is created unbound so that SO_REUSEADDR can be enabled before bind, which lets
    // several sockets share the port.
    return DatagramSocket(null as SocketAddress?).apply {
        reuseAddress = true
        bind(InetSocketAddress(port))
    }
}

/** Create a wifi lock to reduce latency */
internal fun createWifiLock(context: Context): WifiManager.WifiLock {
    // The returned lock is not yet held; the caller acquires and releases it.
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    return wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "igotcha-team-sync")
}

/** Find the index of the min value in the array. */
internal fun LongArray.indexOfMin(): Int? {
    // Ties go to the first index, so [5, 2, 2] gives 1; an empty array gives null.
    return withIndex().minByOrNull { it.value }?.index
}

/** Create a media index, or null if the position is negative. */
internal fun mediaIndexOrNull(time: Long, position: Int): MediaIndex? {
    // A negative position marks an absent entry, so -1 gives null.
    return if (position >= 0) {
        MediaIndex(time, position)
    } else {
        null
    }
}
