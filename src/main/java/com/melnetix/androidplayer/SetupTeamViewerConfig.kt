/*
 * Value-compared pair of configuration id and optional device name for setup.
 */
package com.melnetix.androidplayer

internal data class SetupTeamViewerConfig(val configurationId: String, val deviceName: String?)
