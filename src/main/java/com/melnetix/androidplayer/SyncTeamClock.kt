package com.melnetix.androidplayer

import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Class to manage the sync team clock.
 *
 * This class adjusts the local clock time based on the network roundtrip time to the [SyncTeamMaster].
 *
 * It uses the following method:
 *
 *   - The client sends a clock request to the master and records the origin time [t0]
 *   - The master receives the request at time [t1] (according to the master clock)
 *   - The master sends a response to the client at time [t2] (according to the master clock).
 *   - The client receives the response at time [t3] (according to the client clock).
 *
 * Then the offset between the client clock and the master clock, and the round trip time can be determined:
 *
 *     offset = ((t1 - t0) + (t2 - t3)) / 2
 *     roundTrip = (t3 - t0) - (t2 - t1)
 */
internal class SyncTeamClock(private val historySize: Int = 64) {
    private val offsetHistory = LongArray(historySize)
    /**
     * Unfilled slots hold Long.MAX_VALUE so they never win the smallest round trip search.
     */
    private val rttHistory = LongArray(historySize) { Long.MAX_VALUE }

    private var historyIndex = 0
    private var sampleCount = 0

    /** The clock time offset to apply to local time to translate to master time. */
    var offset = Long.MAX_VALUE
        private set

    /** The round trip time of the sample with the smallest round trip time. */
    var rtt = Long.MAX_VALUE
        private set

    /** The standard deviation if the offset samples. */
    var jitter = Long.MAX_VALUE
        private set

    /** True if the local clock time is synchronized with the master clock. */
    val isSynchronized get() = offset != Long.MAX_VALUE

    /** Convert a master clock time to a local clock time. */
    fun toLocalTime(masterTime: Long): Long {
        return if (offset != Long.MAX_VALUE && masterTime != Long.MAX_VALUE) {
            masterTime - offset
        } else {
            Long.MAX_VALUE
        }
    }

    /** Reset the sample history. */
    fun reset() {
        historyIndex = 0
        sampleCount = 0
        rttHistory.fill(Long.MAX_VALUE)
        offset = Long.MAX_VALUE
        rtt = Long.MAX_VALUE
        jitter = Long.MAX_VALUE
    }

    /** Adjust the clock offset using the origin, receive, and transmit times. */
    fun adjust(t0: Long, t1: Long, t2: Long, t3: Long) {
        // Example: t0=100, t1=150, t2=160, t3=130 gives offset ((50)+(30))/2 = 40 and rtt 30 - 10
        // = 20.
        val offset: Long = (t1 - t0 + (t2 - t3)) / 2
        val rtt: Long = t3 - t0 - (t2 - t1)
        addSample(offset, rtt)
        updateClock()
    }

    private fun addSample(offset: Long, rtt: Long) {
        offsetHistory[historyIndex] = offset
        rttHistory[historyIndex] = rtt
        // Ring buffer: once full, each new sample overwrites the oldest.
        historyIndex = (historyIndex + 1) % historySize
        // Caps at historySize, which estimateJitter uses as the count of valid slots.
        sampleCount = (sampleCount + 1).coerceAtMost(historySize)
    }

    private fun updateClock() {
        // Find sample with the smallest round trip time
        rttHistory.indexOfMin()?.let { i ->
            offset = offsetHistory[i]
            rtt = rttHistory[i]
            // Jitter is measured against the chosen best offset, not against the mean of the
            // samples.
            jitter = estimateJitter(offset)
        }
    }

    private fun estimateJitter(offset: Long): Long {
        var sum = 0.0
        // The first sampleCount slots are the filled ones until the buffer wraps, after which all
        // slots are filled.
        for (i in 0 until sampleCount) {
            val diff = offsetHistory[i] - offset
            sum += (diff * diff).toDouble()
        }
        // With no samples the division gives NaN, which is reported as Long.MAX_VALUE.
        return sqrt(sum / sampleCount).takeUnless { it.isNaN() }?.roundToLong() ?: Long.MAX_VALUE
    }
}
