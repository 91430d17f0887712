/*
 * Holds one snapshot of CPU, memory, traffic deltas, free storage and connection flags;
 * cpuTemperature and connectedToInternet are nullable, so a snapshot may lack them.
 */
package com.melnetix.androidplayer

data class
ReportPlayerState(
    val cpuUsage: Float,
    val cpuTemperature: Float?,
    val memoryUsage: Long,
    val deltaRxBytes: Long,
    val deltaTxBytes: Long,
    val storageFreeBytes: Long,
    val connectedToServer: Boolean,
    val connectedToInternet: Boolean?
)
