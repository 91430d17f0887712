/*
 * Holds one immutable playback configuration: resource files, integer-keyed channels with a
 * default channel id, browser triggers, timers, screen geometry and schedules, plus optional
 * reboot, audience-detector and sync-team settings.
 */
package com.melnetix.androidplayer

import android.util.Size

/**
 * Data-class equality and copy span every property, so two configurations are equal only when all
 * fields match.
 */
data class Sequence(
        val serial: Int,
        val emergencyMode: Boolean,
        val defaultChannelId: Int,
        val files: List<SequenceResource>,
        val channels: Map<Int, SequenceChannel>,
        val browser: BrowserConfig,
        val browserTriggers: List<BrowserTrigger>,
        val timers: SequenceTimers,
        val screenSize: Size,
        val screenOrientation: ScreenOrientation,
        val screenPosition: ScreenPosition,
        val screenshotScale: Float,
        val screenControls: List<ScreenControlConfig>,
        val screenSchedule: ScreenSchedule,
        val rebootSchedule: RebootSchedule?,
        val audienceDetector: AudienceDetectorConfig?,
        val syncTeamId: Int?,
        val isSyncTeamMaster: Boolean,
        val syncOutputUrl: String?,
        val enableOfflineIndicator: Boolean,
        val solidScreenThreshold: Float)
