/*
 * Shared player helpers: default timing periods, picking the channel a sequence should play,
 * mapping content fetch results to loading errors, tagging crash reports with the server and
 * player, collecting a sequence's media, and suspending until the network is up. The functions are
 * independent and share no state.
 */
package com.melnetix.androidplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One hour for reports and 15 × 60,000 = 900,000 ms (fifteen minutes) for screenshots.
 */
internal const val DEFAULT_REPORT_PERIOD = 3600_000L // ms
internal const val DEFAULT_ACTIONS_PERIOD = 60_000L // ms
internal const val DEFAULT_SCREENSHOT_PERIOD = 15 * 60_000L // ms
internal const val DEFAULT_SEQUENCE_PERIOD = 60_000L // ms

/**
 * Emergency mode ignores the requested channel and uses the default one; otherwise a null id falls
 * back to the default. The !! throws if the chosen id has no entry in channels.
 */
internal fun getCurrentChannel (
    sequence: Sequence,
    currentChannelId: Int?
): SequenceChannel =
    if (sequence.emergencyMode)
        sequence.channels[sequence.defaultChannelId]!!
    else
        sequence.channels[currentChannelId ?: sequence.defaultChannelId]!!

/**
 * OK and UP_TO_DATE both count as success and map to null; NO_CONTENT_SCHEDULED is never produced
 * here.
 */
internal fun playerLoadingError (
    result: PlayerContentResult
): PlayerLoadingError? =
    when (result) {
        PlayerContentResult.OK -> null
        PlayerContentResult.UP_TO_DATE -> null
        PlayerContentResult.INVALID_PLAYER_ID -> PlayerLoadingError.INVALID_PLAYER_ID
        PlayerContentResult.CONNECTION_FAILED -> PlayerLoadingError.CONNECTION_FAILED
        PlayerContentResult.ERROR -> PlayerLoadingError.CANNOT_LOAD_CONTENT
    }

internal fun updateCrashlyticsUserId (serverUrl: String, playerId: String?) {
    val userId = Regex("^(http|https)://").replace(serverUrl, "") + "/" + playerId
    getCrashlytics().setUserId(userId)
}

/**
 * Gathers group items and media triggers from every frame of every channel; duplicates are kept.
 */
internal fun Sequence.allMedia (): List<SequenceMedia> =
    channels.entries.flatMap { it.value.frames }.flatMap { frame ->
        (frame.playlist.groups.flatMap { it.items } + frame.playlist.mediaTriggers.map { it.media })
    }

/**
 * Channels are matched by label, so every channel with that label contributes; a null channel
 * matches only channels whose label is null.
 */
internal fun Sequence.channelMedia (
    channel: SequenceChannel?
): List<SequenceMedia> =
    channels.filter { it.value.label == channel?.label }.entries.flatMap { it.value.frames }.flatMap { frame ->
        (frame.playlist.groups.flatMap { it.items } + frame.playlist.mediaTriggers.map { it.media })
    }

internal suspend fun waitForNetworkConnectivity (
    context: Context,
    timeout: Long,
    verbose: Boolean = true
) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Returns at once when already connected, so no receiver is registered.
    if (cm.activeNetworkInfo?.isConnected ?: false)
        return
    if (verbose)
        AppLog.info("Waiting for network connectivity...")
    // A later broadcast calling complete again is ignored, and finally unregisters the receiver on
    // completion, timeout or cancellation; a null result means the timeout elapsed, which is not
    // thrown.
    val result = CompletableDeferred<Unit>().run {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (cm.activeNetworkInfo?.isConnected ?: false)
                    complete(Unit)
            }
        }
        try {
            context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            withTimeoutOrNull(timeout) {
                await()
            }
        } finally {
            context.unregisterReceiver(receiver)
        }
    }
    if (verbose) {
        if (result != null)
            AppLog.info("Network connectivity now available")
        else
            AppLog.warn("Timed out waiting for network connectivity")
    }
}
