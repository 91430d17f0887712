package com.melnetix.androidplayer

import java.util.Date

/**
 * Comprehensive system information model
 */
data class SystemInfo(
    // Device information
    val osVersion: String,
    val appVersion: String,
    val deviceModel: String,
    val deviceName: String,
    val deviceUptime: Long,
    val screenWidth: Int,
    val screenHeight: Int,
    val mediaVolume: Int,
    val cpuTemperature: Float?, // null if not available
    val cpuUsage: Float,
    val memoryUsage: Long,
    
    // Time information
    val systemTime: Date,
    val timeZone: String,
    val autoTimeEnabled: Boolean,
    
    // Network information
    val networkInterfaces: List<NetworkInterfaceInfo>,
    val networkRxBytes: Long,
    val networkTxBytes: Long,
    
    // Storage information
    val storage: StorageInfo,
    
    val isProvisioned: Boolean
)
