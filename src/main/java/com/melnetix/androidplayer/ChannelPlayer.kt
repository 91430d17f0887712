/*
 * Runs one channel as a set of PlaylistPlayer instances, one per frame, with the first acting as
 * the main player whose media, timing, callbacks and navigation the channel exposes. reset and
 * update build or refresh the players from a SequenceChannel, while play, pause and stop set the
 * channel flags and pass the command to every player. Changing the display or the rotation stops
 * the players, applies the change and restarts them if the channel is playing. size, rects and
 * players stay index-aligned with the frames they were built from.
 */
package com.melnetix.androidplayer

import android.content.Context
import android.graphics.Rect
import android.util.Size
import java.io.File
import java.time.LocalDateTime

class ChannelPlayer( private val context: Context,private val contentDir:File) {
    val playingMedia: SequenceMedia? get() = mainPlayer?.playingMedia
    val playingStartTime: LocalDateTime? get() = mainPlayer?.playingStartTime
    /**
     * With no main player this reports Long.MAX_VALUE rather than null.
     */
    val playingTimeOffset: Long get() = mainPlayer?.playingTimeOffset ?: Long.MAX_VALUE
    val preloadedMedia: SequenceMedia? get() = mainPlayer?.preloadedMedia
    val preloadedStartTime: LocalDateTime? get() = mainPlayer?.preloadedStartTime

    var channelDisplay: ChannelDisplay? = null
        set(value) {
            // An unchanged value returns here, so players are not needlessly restarted.
            if (value == field) {
                return
            }
            if (isPlaying) {
                AppLog.info("Channel Display changed while playing, restarting playback")
                // Players stop on the old display first, and isPlaying stays true so resume below
                // restarts them on the new one.
                suspend()
            }
            field = value
            updateChannelDisplay()
            if (isPlaying) {
                resume()
            }
        }

    var isPlaying: Boolean = false
        private set
    var isPaused: Boolean = false
        private set
    var isWaitingForContent: Boolean = false
        private set

    /**
     * Always players.firstOrNull(), so it is null when the channel has no frames and navigation
     * calls then do nothing.
     */
    private var mainPlayer: PlaylistPlayer? = null
    private var size: Size? = null
    /**
     * rects[i] is the rectangle of the frame that players[i] plays; update compares against it to
     * decide between a rebuild and a playlist refresh.
     */
    private var rects: List<Rect> = listOf()
    private var players: List<PlaylistPlayer> = listOf()
    private var conditionData: ConditionData = ConditionData()

    var layoutRotation = LayoutRotation.CW_0
        set(value) {
            if (value == field) {
                return
            }
            if (isPlaying) {
                AppLog.info("Layout rotation changed while playing, restarting playback")
                suspend()
            }
            field = value
            updateLayoutRotation()
            if (isPlaying) {
                resume()
            }
        }

    var onWaitingForContentChanged: () -> Unit = {}
    var onPlayingMediaChanged: () -> Unit = {}
    var onPlayingMediaCompleted: () -> Unit = {}
    var onPlayingTimeOffsetUpdated: () -> Unit = {}
    var onNextMediaPreloaded: () -> Unit = {}

    fun setConditionData(data: ConditionData) {
        conditionData = data
        updateConditionData()
    }

    /**
     * Every player sees the event even after one has handled it, and the result is true if any of
     * them did.
     */
    fun handleTriggerEvent(event: TriggerEvent): Boolean {
        var handled = false
        for (player in players) {
            if (player.handleTriggerEvent(event)) {
                handled = true
            }
        }
        return handled
    }

    fun reset() {
        resetFrames(null, listOf())
    }

    fun reset(size: Size, channel: SequenceChannel) {
        resetFrames(size, channel.frames)
    }

    fun update(size: Size, channel: SequenceChannel) {
        val frames = channel.frames
        // Same size and the same rects in the same order keep the players and only refresh their
        // playlists; a new size, a moved rect or a different frame count rebuilds them all.
        if (size != this.size || !frames.equalsBy(rects) { f, rect -> f.rect == rect }) {
            resetFrames(size, frames)
        } else {
            updatePlaylists(frames)
        }
    }

    fun play() {
        if (isPaused) {
            AppLog.info("Playback resumed")
        }
        isPlaying = true
        isPaused = false
        resume()
    }

    fun pause() {
        // isPlaying stays true while paused, and a second pause neither logs nor calls the players
        // again.
        if (isPlaying && !isPaused) {
            AppLog.info("Playback paused")
            isPaused = true
            for (player in players) {
                player.pause()
            }
        }
    }

    fun playImmediate(media: SequenceMedia?, nextMedia: SequenceMedia?, timeOffset: Long) {
        // An immediate play starts the main player even when stopped, so the channel plays too:
        // a display or rotation change then stops and restarts its players instead of failing.
        isPlaying = true
        isPaused = false
        // Only the main player receives the media and offset; the other frame players are left as
        // they are.
        mainPlayer?.playImmediate(media, nextMedia, timeOffset)
    }

    fun stop() {
        if (isPlaying) {
            AppLog.info("Playback stopped")
            isPlaying = false
            isPaused = false
            suspend()
        }
    }

    fun next() {
        mainPlayer?.next()
    }

    fun previous() {
        mainPlayer?.previous()
    }

    fun jump(mediaId: SequenceMediaId) {
        mainPlayer?.jump(mediaId)
    }

    /**
     * Waits for the main player's transition before the whole channel stops.
     */
    suspend fun waitTransitionAndStop() {
        mainPlayer?.waitTransitionAndStop()
        stop()
    }

    private fun resume() {
        for (player in players) {
            player.play()
        }
        updateWaitingForContent()
    }

    /**
     * Leaves isPlaying untouched, so the waiting flag is recomputed against the current play
     * state.
     */
    private fun suspend() {
        for (player in players) {
            player.stop()
        }
        updateWaitingForContent()
    }

    fun resetPlayer() {
        for (player in players) {
            player.stop()
            player.play()
        }
    }

    private fun resetFrames(size: Size?, frames: List<SequenceFrame>) {
        // Old players are stopped before they are destroyed, and the new ones get their callbacks
        // before any setting is applied.
        suspend()
        for (player in players) {
            player.destroy()
        }

        this.size = size
        rects = frames.map { it.rect }
        players = frames.map { frame ->
            PlaylistPlayer(
                context, contentDir, if (frames.size > 1) {
                    frame.label
                } else {
                    null
                }
            )
        }
        mainPlayer = players.firstOrNull()

        for (player in players) {
            player.setOnWaitingForContentChanged {
                updateWaitingForContent()
            }
        }
        mainPlayer?.setOnPlayingMediaChanged {
            onPlayingMediaChanged()
        }
        mainPlayer?.setOnPlayingMediaCompleted {
            onPlayingMediaCompleted()
        }
        mainPlayer?.setOnPlayingTimeOffsetUpdated {
            onPlayingTimeOffsetUpdated()
        }
        mainPlayer?.setOnNextMediaPreloaded {
            onNextMediaPreloaded()
        }

        // Every setting is applied to the new players before resume, so they start with display,
        // rotation, playlists and condition data in place.
        updateWaitingForContent()
        updateChannelDisplay()
        updateLayoutRotation()
        updatePlaylists(frames)
        updateConditionData()

        if (isPlaying) {
            resume()
        }
    }

    private fun updateWaitingForContent() {
        val waitingForContent = isWaitingForContent
        // With two players where only one waits, the result is false; with no players and
        // isPlaying true, all() on the empty list gives true.
        isWaitingForContent = isPlaying && players.all { it.isWaitingForContent }
        if (isWaitingForContent != waitingForContent) {
            // The callback fires only when the value flips, not on every recomputation.
            onWaitingForContentChanged()
        }
    }

    private fun updateChannelDisplay() {
        // The returned displays are looked up by the same index as players; with no channel
        // display every player gets null.
        val mediaDisplays = channelDisplay?.reset(size, rects)
        players.forEachIndexed { index, playlistPlayer ->
            playlistPlayer.setMediaDisplay(mediaDisplays?.get(index))
        }
    }

    private fun updateLayoutRotation() {
        for (player in players) {
            player.setLayoutRotation(layoutRotation)
        }
    }

    private fun updatePlaylists(frames: List<SequenceFrame>) {
        // Indexes players by frame position, so frames must have the count the players were built
        // from, as update and resetFrames ensure.
        frames.forEachIndexed { index, frame ->
            players[index].update(frame.playlist)
        }
    }

    private fun updateConditionData() {
        for (player in players) {
            player.setConditionData(conditionData)
        }
    }

    fun startScheduledMediaLoop() {
        for (player in players) {
            player.startScheduledMediaLoop()
        }
    }

    fun cancelScheduledMediaLoop() {
    for (player in players) {
        player.cancelScheduledMediaLoop()
    }
}

}

// True when both sequences have the same length and every pair of elements matches the predicate.
internal fun <T, U> Iterable<T>.equalsBy(other: Iterable<U>, predicate: (T, U) -> Boolean): Boolean {
    val ia = iterator()
    val ib = other.iterator()
    while (ia.hasNext()) {
        if (!(ib.hasNext() && predicate(ia.next(), ib.next()))) {
            return false
        }
    }
    // For [a, b] against [x] the second pass finds ib empty and returns false; for [a] against [x,
    // y] the loop ends and the leftover y gives false.
    return !ib.hasNext()
}
