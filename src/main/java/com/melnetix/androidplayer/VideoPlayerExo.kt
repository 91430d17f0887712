/*
 * Wraps an ExoPlayer to play one URL at a time and to preload a follow-up URL for a gapless
 * transition. Playback can also be locked to a target offset, defined as System.nanoTime minus
 * presentation time. ExoPlayerListener turns player events into the FirstFrameStatus state machine
 * and forwards them to the VideoPlayer.Listener only while isPlaying is set. Frame metadata
 * arrives on the playback thread and is fanned out to TimeOffsetMonitor, PlaybackSync and
 * FrozenScreenDetector. These record values under locks and post to main-looper handlers for any
 * work that touches the player. play() calls stop() first, so every start begins from reset state.
 */
package com.melnetix.androidplayer

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import kotlin.math.absoluteValue
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.SurfaceHolder
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.PlayerMessage
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaPeriodId
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.video.VideoFrameMetadataListener
import com.google.android.exoplayer2.video.VideoSize
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Milliseconds added beyond the target position when a synchronization seek is made. It doubles
 * each time a seek completes too late.
 */
private const val DEFAULT_SEEK_MARGIN = 500

/**
 * The renderers factory enables extension renderers and synchronizes codec interactions with
 * queueing. Media sources come from RotatedMediaSourceFactory wrapping the default factory, and
 * buffering follows createLoadControl.
 */
internal fun createExoPlayer(context: Context): ExoPlayer {

    val renderersFactory = DefaultRenderersFactory(context).apply {
        setMediaCodecSelector(PreferAcceleratedMediaCodecSelector())
        setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(true)
    }

    return ExoPlayer.Builder(context, renderersFactory)
        .setMediaSourceFactory(RotatedMediaSourceFactory(DefaultMediaSourceFactory(context)))
        .setLoadControl(createLoadControl())
        .build()
}

private fun createLoadControl(): LoadControl {
    // Minimum and maximum buffer are both 5000 ms, so loading stops about five seconds ahead. Only
    // the start and rebuffer thresholds keep the library defaults.
    return DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            5000,
            5000,
            DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
            DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
        )
        .build()
}

/**
 * The URL doubles as the media ID, which getMediaItemUrl reads back. A null overrideDuration
 * becomes Long.MIN_VALUE, ExoPlayer's end-of-source marker, so the end is not clipped. Otherwise
 * the item ends overrideDuration ms after its default position. A given rotation is attached as
 * the item's tag.
 */
internal fun createMediaItem(url: String, overrideDuration: Long?, rotation: MediaRotation?): MediaItem {
    return MediaItem.Builder()
        .setMediaId(url)
        .setUri(url)
        .setClippingConfiguration(
            MediaItem.ClippingConfiguration.Builder()
                .setEndPositionMs(overrideDuration ?: Long.MIN_VALUE)
                .setRelativeToDefaultPosition(true)
                .build()
        )
        .setTag(rotation?.let { MediaRotationTag(it) })
        .build()
}

internal fun getMediaItemUrl(mediaItem: MediaItem): String {
    return mediaItem.mediaId
}

/**
 * Each typed exception getter is called only for its matching type, because those getters throw
 * for any other type. An exception without a message falls back to toString.
 */
@SuppressLint("SwitchIntDef")
internal fun errorMessage(error: ExoPlaybackException): String {
    return when (error.type) {
        ExoPlaybackException.TYPE_SOURCE -> errorMessage(error.sourceException)
        ExoPlaybackException.TYPE_RENDERER -> errorMessage(error.rendererException)
        ExoPlaybackException.TYPE_UNEXPECTED -> errorMessage(error.unexpectedException)
        ExoPlaybackException.TYPE_REMOTE -> error.toString()
        else -> error.toString()
    }
}

private fun errorMessage(exception: Exception): String {
    return exception.message ?: exception.toString()
}

/**
 * Quarter turns are mirrored: CW_90 gives 270 and CW_270 gives 90, while 0 and 180 pass through
 * unchanged.
 */
internal fun MediaRotation.toDegrees(): Int {
    return when (this) {
        MediaRotation.CW_0 -> 0
        MediaRotation.CW_90 -> 270
        MediaRotation.CW_180 -> 180
        MediaRotation.CW_270 -> 90
    }
}

/**
 * The absolute value covers negative angles. For example, -90 and 270 both reduce to 90 and return
 * true, while 0 and 180 reduce to 0 and return false.
 */
internal fun is90DegreeRotation(rotation: Int): Boolean {
    return (rotation % 180).absoluteValue == 90
}

class VideoPlayerExo(context: Context) : VideoPlayer {

    /**
     * Records which first-frame notice is owed. PENDING waits for the current item's first frame.
     * QUEUED means the next item rendered before its transition was reported. SEEKING hides first
     * frames during a sync seek. IDLE means nothing is owed.
     */
    enum class FirstFrameStatus {
        IDLE,
        PENDING,
        QUEUED,
        SEEKING
    }

    inner class ExoPlayerListener : Player.Listener {

        /**
         * These states are reported only for an item started by play or playQueued. While a queued
         * item is preloading, isPlaying is false and the states pass silently.
         */
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    if (isPlaying) {
                        listener?.onVideoPlayerBufferingStart(this@VideoPlayerExo)
                    }
                }
                Player.STATE_READY -> {
                    // Runs before the isPlaying check, so a pending synchronization seek completes
                    // on every ready state.
                    playbackSync.onExoplayerReady()
                    if (isPlaying) {
                        listener?.onVideoPlayerBufferingEnd(this@VideoPlayerExo)
                        processVideoTrack()
                    }
                }
                Player.STATE_ENDED -> {
                    if (isPlaying) {
                        // stop() runs before the completion callback, so the listener sees a reset
                        // player and can start the next item.
                        stop()
                        listener?.onVideoPlayerCompletion(this@VideoPlayerExo)
                    }
                }
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (mediaItem == null) return

            // An automatic transition is the gapless move into the queued item. The old item
            // counts as completed. Its time offset is kept only if frames near the new position
            // were already recorded, and synchronization restarts from scratch.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                timeOffsetMonitor.refresh(discontinuity = true)
                playbackSync.reset()
                listener?.onVideoPlayerCompletion(this@VideoPlayerExo)
                listener?.onVideoPlayerTimeOffsetUpdated(this@VideoPlayerExo)
            }

            //Target MediaItem now playing, call onVideoPlayerFirstFrame() if already rendered pending first frame in queue
            firstFrameStatus = if (firstFrameStatus == FirstFrameStatus.QUEUED) {
                listener?.onVideoPlayerFirstFrame(this@VideoPlayerExo)
                FirstFrameStatus.IDLE
            } else FirstFrameStatus.PENDING

            // Trims the playlist so that only the previous and current items remain.
            cleanUpMediaItems()
        }

        override fun onPlayerError(error: PlaybackException) {
            // check throws IllegalStateException for any PlaybackException that is not an
            // ExoPlaybackException.
            check(error is ExoPlaybackException)
            // A failure in the next queued period completes the current item early. A failure
            // while playing is handled now. A failure during preloading is held until playQueued
            // replays it.
            if (isNextMediaPeriod(error.mediaPeriodId)) {
                //Error on queued MediaItem, call onVideoPlayerCompletion() if target MediaItem error or out of video
                stop()
                listener?.onVideoPlayerCompletion(this@VideoPlayerExo)
            } else if (isPlaying) {
                handlePlayerError(error)
            } else {
                queuedPlayerErrors.add(error)
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // A disabled video renderer reports the unknown size 0x0, which has nothing to show.
            if (videoSize == VideoSize.UNKNOWN) return
            this@VideoPlayerExo.maybeNotifySizeChanged(videoSize.width, videoSize.height)
        }

        override fun onRenderedFirstFrame() {
            // A rendered frame shows the codec works, so later codec exceptions get no silent
            // retry.
            retryOnCodecError = false

            when (firstFrameStatus) {
                FirstFrameStatus.IDLE -> {
                    // In IDLE, a first frame while ready belongs to the next queued item rendered
                    // gaplessly, before onMediaItemTransition has fired.
                    if (exoplayer.playbackState == Player.STATE_READY) {
                        //Rendered first frame of queued MediaItem
                        AppLog.info("Gapless video transition")
                        firstFrameStatus = FirstFrameStatus.QUEUED
                    }
                }
                FirstFrameStatus.PENDING -> {
                    //Rendered first frame of target MediaItem, call onVideoPlayerFirstFrame()
                    listener?.onVideoPlayerFirstFrame(this@VideoPlayerExo)
                    firstFrameStatus = FirstFrameStatus.IDLE
                }
                // First frames during a sync seek are swallowed. For an initial seek,
                // onResumeTimerExpired sends the notice instead.
                FirstFrameStatus.SEEKING -> firstFrameStatus = FirstFrameStatus.SEEKING    //Sync seek
                // error() throws IllegalStateException if another first frame arrives while QUEUED
                // is still set.
                FirstFrameStatus.QUEUED -> error("Unexpected first frame event")
            }
        }
    }

    /**
     * Derives the public timeOffset from frame metadata. Frame callbacks only store an anchor
     * frame under the lock. The main-looper handler then publishes the anchor into _timeOffset and
     * tells the listener when the value changed.
     */
    inner class TimeOffsetMonitor : VideoFrameMetadataListener {
        private val lock: Any = Object()
        /**
         * Anchor frame position in ms and its offset in ns; Long.MAX_VALUE means no anchor is
         * recorded.
         */
        private var videoPosition: Long = Long.MAX_VALUE
        private var videoTimeOffset: Long = Long.MAX_VALUE
        /**
         * Published offset, written by refresh and reset; Long.MAX_VALUE means unknown.
         */
        private var _timeOffset: Long = Long.MAX_VALUE
        val timeOffset: Long
            get() = _timeOffset

        fun reset() {
            synchronized(lock) {
                videoPosition = Long.MAX_VALUE
                videoTimeOffset = Long.MAX_VALUE
            }
            _timeOffset = Long.MAX_VALUE
        }

        //Called on frame updates and on automatic MediaItem transitions
        fun refresh(discontinuity: Boolean = false) {
            synchronized(lock) {
                // The anchor is trusted only within 500 ms of the player position. For example, an
                // anchor at 12000 ms with the player at 12300 ms is used, but one at 11400 ms is
                // not. Without a discontinuity, an untrusted anchor leaves the last published
                // value unchanged.
                if (Math.abs(videoPosition - exoplayer.currentPosition) < 500) {
                    //Show valid time offset for current MediaItem only, even if not rendering video
                    _timeOffset = videoTimeOffset
                } else if (discontinuity) {
                    _timeOffset = Long.MAX_VALUE
                }
            }
        }

        override fun onVideoFrameAboutToBeRendered(
            presentationTimeUs: Long,
            releaseTimeNs: Long,
            format: Format,
            mediaFormat: MediaFormat?
        ) {
            var updateTimeOffset: Boolean
            synchronized(lock) {
                val frameOffset = releaseTimeNs - presentationTimeUs * 1000 //Presentation to Timeline offset in nanoseconds
                // Example: a frame at 2_000_000 µs released at nanoTime 10_000_000_000 gives an
                // offset of 8_000_000_000 ns. A new value counts only if it moves more than 16 ms
                // from the anchor's offset.
                val frameOffsetUpdate =
                    Math.abs(videoTimeOffset - frameOffset) > 16_000_000
                val framePosition = presentationTimeUs / 1000 //Frame position in milliseconds
                // Track video position to accept updates only for cached MediaItems/sections
                if (framePosition >= videoPosition && framePosition < videoPosition + 5000 && !frameOffsetUpdate) {
                    //Video timeline is stable and offset is unchanged
                    updateTimeOffset = false
                } else {
                    // A new anchor is taken when the offset moves or the frame leaves the window
                    // of 5000 ms after the previous anchor, which includes any backward jump. As a
                    // result, even a steady offset is re-anchored at most every 5 s of media time.
                    videoPosition = framePosition
                    videoTimeOffset = frameOffset
                    updateTimeOffset = true
                }
            }
            if (updateTimeOffset) {
                //Using handler for thread safety (updated from different thread)
                timeOffsetUpdateHandler.sendMessage(Message.obtain())
            }
        }

        private val timeOffsetUpdateHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Dropping any queued messages collapses a burst of frame updates into a single
                // refresh.
                removeCallbacksAndMessages(null)
                val curTimeOffset = _timeOffset
                refresh()
                if (_timeOffset != curTimeOffset) {
                    listener?.onVideoPlayerTimeOffsetUpdated(this@VideoPlayerExo)
                }
            }
        }
    }

    // Synchronization is done push video towards the synchronization target by changing its playback speed
    // If out of sync, Exoplayer seeks to the synchronization target
    // Playback speed adjustments define the granularity of synchronization
    inner class PlaybackSync : VideoFrameMetadataListener {
        private val lock: Any = Object()
        private var syncEnabled = false
        /**
         * Frame callbacks still to skip after a seek, so frames around the seek do not feed an
         * offset into the error.
         */
        private var ignoreFrames = 0
        private var framePosition = Long.MAX_VALUE
        private var frameTimeOffset = Long.MAX_VALUE
        private var targetTimeOffset = Long.MAX_VALUE
        private var playbackRate = 1f
        /**
         * seeking stays true from seekToTarget until onSeekCompleted arms resumeTimer, and
         * maintainSync does nothing in between. initialSeek marks a seek made before the first
         * play.
         */
        private var seeking = false
        private var initialSeek = false
        private var seekMargin = DEFAULT_SEEK_MARGIN
        private var resumeTimer = Timer(
            onTimeout = { onResumeTimerExpired() }
        )

        /**
         * With the target cleared, the final maintainSync sees zero error, which sets the rate
         * back to 1.
         */
        fun reset() {
            synchronized(lock) {
                syncEnabled = false
                ignoreFrames = 0
            }
            targetTimeOffset = Long.MAX_VALUE
            seeking = false
            initialSeek = false
            seekMargin = DEFAULT_SEEK_MARGIN
            resumeTimer.stop()
            maintainSync()
        }

        fun startPlayback(timeOffset: Long) {
            synchronized(lock) { syncEnabled = true }
            targetTimeOffset = timeOffset
            // Before any frame, the measured offset is taken as System.nanoTime, so the error
            // equals the position the target says should be playing now. Example: a target of now
            // minus 20 s gives an error of 20 s, so the player seeks to 20500 ms and stays paused
            // until onResumeTimerExpired. Within 1 s, playback starts from the beginning and rate
            // control catches up.
            if (Math.abs(syncError(System.nanoTime(), targetTimeOffset)) > 1_000_000_000) {
                AppLog.info("Seeking before starting playback...")
                initialSeek = true
                seekToTarget()
                exoplayer.prepare()
            } else {
                exoplayer.prepare()
                exoplayer.play()
            }
        }

        fun adjustTimeOffset(timeOffset: Long) {
            // The flag is read outside the lock, but the write is locked so the frame callback
            // sees it.
            if (!syncEnabled) {
                synchronized(lock) { syncEnabled = true }
            }
            targetTimeOffset = timeOffset
            maintainSync()
        }

        fun onExoplayerReady() {
            if (seeking) {
                onSeekCompleted()
            }
        }

        override fun onVideoFrameAboutToBeRendered(presentationTimeUs: Long,
                                                   releaseTimeNs: Long,
                                                   format: Format,
                                                   mediaFormat: MediaFormat?) {
            var enabled: Boolean
            synchronized(lock) {
                if (ignoreFrames > 0) {
                    ignoreFrames--
                    return
                }
                // Position in ms and offset in ns, computed the same way as in TimeOffsetMonitor.
                framePosition = presentationTimeUs / 1000
                frameTimeOffset = releaseTimeNs - presentationTimeUs * 1000
                enabled = syncEnabled
            }
            if (enabled) {
                //Using handler for thread safety (updated from different thread)
                handler.sendMessage(Message.obtain())
            }
        }

        private val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Coalesces a burst of frames into one pass. syncEnabled is checked again here
                // because reset may have cleared it after the message was posted.
                this.removeCallbacksAndMessages(null)
                if (syncEnabled) {
                    maintainSync()
                }
            }
        }

        internal fun maintainSync() {
            if (seeking) return
            // An error under 500 ms is corrected by speed and a larger one by seeking. For
            // example, a 40 ms lag from rate 1 gives 1.04, while a 700 ms lag calls seekToTarget.
            val error = syncError(timeOffset, targetTimeOffset)
            if (Math.abs(error) < 500_000_000) {
                adjustPlaybackRate(error)
            } else {
                AppLog.debug("Video playback out of sync by ${error / 1_000_000} ms: Seeking...")
                seekToTarget()
            }
        }

        private fun adjustPlaybackRate(error: Long) {
            val newRate = computePlaybackRate(playbackRate, error)
            setPlaybackRate(newRate)
        }

        private fun computePlaybackRate(currentRate: Float, syncError: Long): Float {
            //Normal rate within 16 ms of the target, otherwise a proportional rate clamped to +/-10%
            return if (Math.abs(syncError) <= 16_000_000 && !(currentRate > 1f && syncError > 0) && !(currentRate < 1f && syncError < 0)) {
                1f
            } else {
                val result = (1f + syncError / 1_000_000_000f).coerceIn(0.9f, 1.1f)
                if (if (result > 1f) !(currentRate > 1f) || result == 1.1f
                    else !(currentRate < 1f) || result == 0.9f) {
                    result
                } else {
                    currentRate
                }
            }
        }

        /**
         * Reads the last frame under the lock. The offset is returned only when that frame lies
         * within 500 ms of the player position; otherwise the result is Long.MAX_VALUE.
         */
        private val timeOffset: Long
            get() {
                //Synchronization offset is considered valid only for frames near the current playback position
                var framePosition: Long
                var frameTimeOffset: Long
                synchronized(lock) {
                    framePosition = this.framePosition
                    frameTimeOffset = this.frameTimeOffset
                }
                return if (Math.abs(framePosition - exoplayer.currentPosition) >= 500) Long.MAX_VALUE else frameTimeOffset
            }

        private fun syncError(timeOffset: Long, targetTimeOffset: Long): Long {
            // If either side is unknown, the error is zero. This steers the rate back to 1 and
            // never triggers a seek.
            return if (targetTimeOffset == Long.MAX_VALUE || timeOffset == Long.MAX_VALUE) 0 else timeOffset - targetTimeOffset
        }

        private fun setPlaybackRate(rate: Float) {
            // The player is touched only when the rate actually changes, and pitch stays at 1.0.
            if (playbackRate != rate) {
                playbackRate = rate
                exoplayer.setPlaybackParameters(PlaybackParameters(rate, 1.0f))
            }
        }

        private fun seekToTarget() {
            //Seek ahead of the target position by `seekMargin` milliseconds
            val targetPosition =
                (System.nanoTime() - targetTimeOffset) / 1_000_000 + seekMargin
            // Example: if the target maps now to 20000 ms and seekMargin is 500, targetPosition is
            // 20500 ms, ahead of where the target currently stands.
            seeking = true
            // Pausing keeps playback from running past the target before onSeekCompleted schedules
            // the resume.
            exoplayer.pause()
            exoplayer.seekTo(targetPosition)
            setPlaybackRate(1.0f)
            // SEEKING hides the first frame rendered after the seek from the listener.
            firstFrameStatus = FirstFrameStatus.SEEKING
            //Ignore the next 5 frame notifications after seeking
            synchronized(lock) {
                // While these callbacks are skipped, the cleared values read as Long.MAX_VALUE, so
                // no error is computed from old frames.
                ignoreFrames = 5
                framePosition = Long.MAX_VALUE
                frameTimeOffset = Long.MAX_VALUE
            }
        }

        private fun onSeekCompleted() {
            //Delay playback resume until target playback position is reached
            val currentTimeOffset = System.nanoTime() - exoplayer.currentPosition * 1_000_000
            val delay = (targetTimeOffset - currentTimeOffset) / 1_000_000 - 100
            if (delay < 0) {
                AppLog.info("Seek took too long to complete: Retrying...")
                // A negative delay means the target already passed the seek position. The margin
                // then doubles (500, 1000, 2000 ms) and the seek is repeated.
                seekMargin *= 2
                seekToTarget()
            } else {
                resumeTimer.duration = delay
                resumeTimer.start()
                // The margin is reset only after a seek that lands in time.
                seekMargin = DEFAULT_SEEK_MARGIN
                seeking = false
                AppLog.info("Seek completed, waiting for synchronization...")
            }
        }

        /**
         * Status returns to IDLE so later first frames are handled normally. An initial seek never
         * reported its first frame while SEEKING, so that notice is sent here when playback
         * starts.
         */
        internal fun onResumeTimerExpired() {
            AppLog.info("Synchronized: resuming video playback after seek")
            exoplayer.play()
            firstFrameStatus = FirstFrameStatus.IDLE
            if (initialSeek) {
                // Notify prepared synchronized playback
                listener?.onVideoPlayerFirstFrame(this@VideoPlayerExo)
                initialSeek = false
            }
        }
    }

    // Resets the stall counter each time a video frame is about to be rendered
    inner class FrozenScreenDetector : VideoFrameMetadataListener {

        override fun onVideoFrameAboutToBeRendered(
            presentationTimeUs: Long,
            releaseTimeNs: Long,
            format: Format,
            mediaFormat: MediaFormat?,
        ) {
            // The frozen-screen timeout therefore counts time since the last rendered frame, not
            // since playback started.
            stallCount = 0
        }
    }

    private val exoplayer: ExoPlayer
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * True from play or playQueued until stop. While it is false, preloaded items stay silent and
     * their errors go to queuedPlayerErrors.
     */
    internal var isPlaying = false
    /**
     * Allows one re-prepare after a codec exception. It is set by play and cleared by the first
     * rendered frame, by the retry itself and by stop.
     */
    private var retryOnCodecError = false

    private var firstFrameStatus = FirstFrameStatus.IDLE
    private var queuedPlayerErrors: MutableList<ExoPlaybackException> = mutableListOf()

    /**
     * Position callbacks from postAtPosition, kept so that stop can cancel any not yet delivered.
     */
    private val messages = mutableListOf<PlayerMessage>()

    /**
     * Stays -1 until a size is reported, so the first real size always reaches the listener.
     */
    private var videoWidth = -1
    private var videoHeight = -1

    private val timeOffsetMonitor = TimeOffsetMonitor()
    private val playbackSync = PlaybackSync()
    private val frozenScreenDetector = FrozenScreenDetector()

    internal var listener: VideoPlayer.Listener? = null

    //Coroutines
    private val videoWatchdogTimeoutSeconds = 30
    /**
     * Seconds without a rendered frame, counted by the watchdog loop.
     */
    private var stallCount = 0
    private val mainScope = MainScope()
    private var videoWatchdogJob: Job? = null

    init {
        this.exoplayer = createExoPlayer(context)
        // NEXT_SYNC lands a seek on the next sync frame at or after the requested position. A sync
        // seek can therefore land later than asked, and onSeekCompleted waits out the difference.
        exoplayer.setSeekParameters(SeekParameters.NEXT_SYNC)
        exoplayer.addListener(ExoPlayerListener())
        exoplayer.addAnalyticsListener(EventLogger("Extra Logs"))
        // Frame metadata is passed to all three frame listeners, in this order.
        exoplayer.setVideoFrameMetadataListener { presentationTimeUs: Long, releaseTimeNs: Long, format: Format, mediaFormat: MediaFormat? ->
            timeOffsetMonitor.onVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format, mediaFormat)
            playbackSync.onVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format, mediaFormat)
            frozenScreenDetector.onVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, format, mediaFormat)
        }
    }

    /**
     * stop() first clears the previous item, pending messages and sync state. A timeOffset of
     * Long.MAX_VALUE starts playback right away. Any other value hands start-up to PlaybackSync,
     * which may seek and hold playback paused.
     */
    override fun play(url: String, overrideDuration: Long?, rotation: MediaRotation?, timeOffset: Long) {
        stop()
        val mediaItem = createMediaItem(url, overrideDuration, rotation)
        exoplayer.setMediaItem(mediaItem)
        exoplayer.setVideoSurfaceHolder(surfaceHolder)

        retryOnCodecError = true
        if (timeOffset != Long.MAX_VALUE) {
            //Synchronized playback start
            playbackSync.startPlayback(timeOffset)
        } else {
            exoplayer.prepare()
            exoplayer.play()
        }
        isPlaying = true
        startVideoFrozenScreenWatchdogLoop()
    }

    /**
     * Preloads an item without setting isPlaying, so its events stay silent until playQueued. In
     * IDLE, the item becomes the only one and starts preparing. While buffering or ready, it is
     * appended after the current item for a gapless transition. After ENDED, it replaces the
     * playlist without calling prepare.
     */
    fun queue(url: String, overrideDuration: Long?, rotation: MediaRotation?) {
        val mediaItem = createMediaItem(url, overrideDuration, rotation)
        when (exoplayer.playbackState) {
            Player.STATE_IDLE -> {
                exoplayer.setMediaItem(mediaItem)
                exoplayer.prepare()
            }
            Player.STATE_BUFFERING, Player.STATE_READY -> {
                exoplayer.addMediaItem(mediaItem)
            }
            Player.STATE_ENDED -> {
                exoplayer.setMediaItem(mediaItem)
            }
        }
    }

    /**
     * Both checks throw IllegalStateException.
     */
    fun playQueued() {
        check(!isPlaying) { "Already playing" }
        checkNotNull(exoplayer.currentMediaItem) { "No media queued" }
        exoplayer.setVideoSurfaceHolder(surfaceHolder)
        // Iterates over a copy, so a listener that calls stop() and clears the list does not
        // disturb the loop.
        for (error in queuedPlayerErrors.toList()) {
            handlePlayerError(error)
        }
        // An idle player, for example one whose preload failed, is not started and isPlaying stays
        // false.
        if (exoplayer.playbackState != Player.STATE_IDLE) {
            exoplayer.play()
            isPlaying = true
        }
        // The buffering or ready state reached during preload was suppressed, so it is reported
        // here.
        if (exoplayer.playbackState == Player.STATE_BUFFERING) {
            listener?.onVideoPlayerBufferingStart(this@VideoPlayerExo)
        } else if (exoplayer.playbackState == Player.STATE_READY) {
            processVideoTrack()
        }
    }

    override fun stop() {
        // Cleared first, so callbacks raised by stopping and clearing items are not forwarded.
        isPlaying = false

        exoplayer.stop()
        exoplayer.clearMediaItems()

        exoplayer.playWhenReady = false
        exoplayer.setVideoSurfaceHolder(null)

        retryOnCodecError = false
        firstFrameStatus = FirstFrameStatus.IDLE
        queuedPlayerErrors.clear()
        for (message in messages) {
            message.cancel()
        }
        messages.clear()

        videoWidth = -1
        videoHeight = -1
        timeOffsetMonitor.reset()
        playbackSync.reset()
        videoWatchdogJob?.cancel()
        videoWatchdogJob = null
    }

    override fun setListener(listener: VideoPlayer.Listener?) {
        this.listener = listener
    }

    /**
     * Passing the current holder again does nothing. A new holder while not playing is only stored
     * and attached by the next play or playQueued. A null holder, or any holder while playing, is
     * applied at once.
     */
    override fun setDisplay(sh: SurfaceHolder?) {
        if (sh == surfaceHolder) {
            return
        }
        surfaceHolder = sh
        if (surfaceHolder != null && !isPlaying) {
            return
        }
        exoplayer.setVideoSurfaceHolder(surfaceHolder)
    }

    /**
     * A position at or before the current one runs the callback synchronously. Otherwise a
     * one-shot PlayerMessage runs it on the main looper when playback reaches the position, and it
     * stays in messages until stop cancels and clears it.
     */
    override fun postAtPosition(position: Long, callback: () -> Unit) {
        if (position <= exoplayer.currentPosition) {
            callback()
            return
        }
        val message: PlayerMessage = exoplayer.createMessage { _, _ -> callback() }
            .setLooper(Looper.getMainLooper())
            .setPosition(position)
            .setDeleteAfterDelivery(true)
            .send()
        messages.add(message)
    }

    /**
     * After release the ExoPlayer cannot be used again, so the instance is finished.
     */
    fun destroy() {
        stop()
        exoplayer.release()
        videoWatchdogJob?.cancel()
        videoWatchdogJob = null
    }

    fun pause() {
        exoplayer.playWhenReady = false
    }

    /**
     * Resumes only an item started by play or playQueued; a preloaded item stays paused.
     */
    fun unpause() {
        if (isPlaying) {
            exoplayer.playWhenReady = true
        }
    }

    fun isPlaying(): Boolean {
        return isPlaying
    }

    val currentUrl: String?
        get() = exoplayer.currentMediaItem?.let { getMediaItemUrl(it) }

    override val currentPosition: Long
        get() = exoplayer.currentPosition

    override val duration: Long
        get() = exoplayer.duration

    override val timeOffset: Long
        get() = timeOffsetMonitor.timeOffset

    /**
     * Long.MAX_VALUE is ignored. Any other value resumes playback and retargets PlaybackSync,
     * which enables synchronization even if play started without it.
     */
    fun adjustTimeOffset(timeOffset: Long) {
        if (timeOffset != Long.MAX_VALUE) {
            unpause()
            playbackSync.adjustTimeOffset(timeOffset)
        }
    }

    /**
     * A MediaCodec.CodecException found two causes deep gets one re-prepare per play, without
     * notifying the listener. Decoder error codes go to onVideoPlayerReuseCodecError and are
     * re-prepared every time. Anything else goes to onVideoPlayerError with its message and code.
     */
    private fun handlePlayerError(error: ExoPlaybackException) {
        if (retryOnCodecError) {
            val cause = error.cause?.cause
            if (cause is MediaCodec.CodecException) {
                AppLog.error("Codec Error: $error")
                AppLog.error("Codec Error Cause: ${error.cause}")
                retryOnCodecError = false
                exoplayer.prepare()
                return
            }
        }
        if (isDecoderError(error.errorCode)) {
            listener?.onVideoPlayerReuseCodecError(this, errorMessage(error))
            exoplayer.prepare()
        } else {
            listener?.onVideoPlayerError(this, errorMessage(error), error.errorCode)
        }
    }

    /**
     * A missing video format is reported as an error with no message or code. Sizes are reported
     * as displayed: 1920x1080 with a 90-degree rotation is reported as 1080x1920.
     */
    private fun processVideoTrack() {
        val videoFormat = exoplayer.videoFormat
        if (videoFormat == null) {
            AppLog.error("Media has no video track, skipping")
            listener?.onVideoPlayerError(this)
        } else if (!is90DegreeRotation(videoFormat.rotationDegrees)) {
            maybeNotifySizeChanged(videoFormat.width, videoFormat.height)
        } else {
            maybeNotifySizeChanged(videoFormat.height, videoFormat.width)
        }
    }

    private fun maybeNotifySizeChanged(width: Int, height: Int) {
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width
            videoHeight = height
            listener?.onVideoPlayerSizeChanged(this, width, height)
        }
    }

    /**
     * Keeps the current item and the one before it. For example, at index 3, removeMediaItems(0,
     * 2) drops indices 0 and 1. At index 0 or 1, nothing is removed.
     */
    private fun cleanUpMediaItems() {
        val currentMediaItemIndex = exoplayer.currentMediaItemIndex
        if (currentMediaItemIndex > 1) {
            exoplayer.removeMediaItems(0, currentMediaItemIndex - 1)
        }
    }

    /**
     * True only when the failing period is the one after the current period, with repeat and
     * shuffle off. A missing ID, a period outside the timeline or no next period gives false.
     */
    private fun isNextMediaPeriod(mediaPeriodId: MediaPeriodId?): Boolean {
        if (mediaPeriodId == null) return false
        val timeline = exoplayer.currentTimeline
        val periodIndex = timeline.getIndexOfPeriod(mediaPeriodId.periodUid)
        if (periodIndex == C.INDEX_UNSET) return false
        val nextPeriodIndex = timeline.getNextPeriodIndex(
            exoplayer.currentPeriodIndex,
            Timeline.Period(),
            Timeline.Window(),
            Player.REPEAT_MODE_OFF,
            false
        )
        return if (nextPeriodIndex == C.INDEX_UNSET) false else periodIndex == nextPeriodIndex
    }

    /**
     * These five decoder codes go through onVideoPlayerReuseCodecError instead of
     * onVideoPlayerError.
     */
    private fun isDecoderError(errorCode: Int): Boolean {
        return when (errorCode) {
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> true
            else -> false
        }
    }

    /**
     * Any earlier loop is cancelled first. The coroutine runs on the main dispatcher and adds one
     * each second. It fires once stallCount reaches 30 without a frame resetting it, then ends, so
     * the frozen callback is sent at most once per start.
     */
    private fun startVideoFrozenScreenWatchdogLoop() {
        videoWatchdogJob?.cancel()
        videoWatchdogJob = null
        videoWatchdogJob = mainScope.launch {
            stallCount = 0
            while (stallCount < videoWatchdogTimeoutSeconds) {
                delay(1000L)
                stallCount++
            }
            AppLog.error("Media playback frozen for $videoWatchdogTimeoutSeconds seconds, skipping")
            listener?.onVideoPlayerFrozenDetected(this@VideoPlayerExo)
        }
    }
}
