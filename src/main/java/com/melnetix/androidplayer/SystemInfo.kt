package com.melnetix.androidplayer

import java.util.Date
import android.content.Context
import android.graphics.Point
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Build
import android.os.Debug
import android.os.HardwarePropertiesManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.system.Os
import android.system.OsConstants
import android.view.WindowManager
import java.io.File
import java.net.InetAddress
import java.util.TimeZone
import kotlinx.coroutines.delay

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

fun deviceModel(): String {

    if (Build.MANUFACTURER == "Amazon") {
        // Amazon devices only report a model code, so known codes are mapped to product names.
        when (Build.MODEL) {
            "AFTT" -> return "Amazon Fire TV Stick 2nd Gen"
            "AFTM" -> return "Amazon Fire TV Stick 1st Gen"
            "AFTKA" -> return "Amazon Fire TV Stick 4K Max 1st Gen"
            "AFTMM" -> return "Amazon Fire TV Stick 4K 1st Gen"
            "AFTSS" -> return "Amazon Fire TV Stick Lite 1st Gen"
            "AFTSSS" -> return "Amazon Fire TV Stick 3rd Gen"
        }
    }

    // Navori StiX 3700 4K device needs special handling
    if (Build.MODEL == "Navori Stix 3700-4k") {
        return "Navori StiX 3700 4K"
    }

    return "${Build.MANUFACTURER} ${Build.MODEL}"
}

private fun WindowManager.screenSize(): Point {
    val point = Point()

    // getRealSize includes system decorations such as the navigation bar, unlike the usable app
    // area.
    defaultDisplay.getRealSize(point)
    return point
}

fun mediaVolume(audioManager: AudioManager): Int {
    // Scales the music stream volume to 0–100 with integer division, so 7 of 15 gives 46.
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 /
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
}

fun cpuTemperature(context: Context): Float? {
    // Temperatures are only read on API 24 and later, and only when the app is device owner;
    // otherwise the result is null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isDeviceOwner(context)) {
        val hardwarePropertiesManager = context.getSystemService(Context.HARDWARE_PROPERTIES_SERVICE) as HardwarePropertiesManager
        var cpuTemperatures = hardwarePropertiesManager.getDeviceTemperatures(
                HardwarePropertiesManager.DEVICE_TEMPERATURE_CPU,
                HardwarePropertiesManager.TEMPERATURE_CURRENT)

        // Skin temperature is used as a fallback when the device reports no CPU sensors.
        if (cpuTemperatures.isEmpty()) {
            cpuTemperatures = hardwarePropertiesManager.getDeviceTemperatures(
                    HardwarePropertiesManager.DEVICE_TEMPERATURE_SKIN,
                    HardwarePropertiesManager.TEMPERATURE_CURRENT)

            if (cpuTemperatures.isEmpty())
                return null
        }

        // Unknown readings are dropped before averaging; if every reading is unknown the average
        // is NaN, not null.
        return cpuTemperatures
                .filter { it != HardwarePropertiesManager.UNDEFINED_TEMPERATURE }
                .average()
                .toFloat()
    }

    return null
}

suspend fun cpuUsage(): Float {
    // Samples the process CPU ticks over one second and scales them by clock ticks,
    // elapsed time and processor count.
    val sysconfClktck = Os.sysconf(OsConstants._SC_CLK_TCK)
    val cpuCount = Runtime.getRuntime().availableProcessors()

    val startStat = File("/proc/self/stat")
            .readLines()
            .first()
    val start = System.nanoTime()

    // Suspends for one second, so querySystemInfo takes at least that long.
    delay(1000)

    val endStat = File("/proc/self/stat")
            .readLines()
            .first()
    val end = System.nanoTime()

    val cpuSeconds =
            (endStat.cpuUsageInTicks() - startStat.cpuUsageInTicks()).toFloat() / sysconfClktck
    // Tick delta divided by clock ticks gives CPU seconds; dividing by wall seconds and cores
    // gives a fraction. For example, 50 ticks at 100 per second over 1.0 s on 4 cores gives 0.5 /
    // 1 / 4 = 0.125.
    return cpuSeconds / ((end - start) * 1e-9f) / cpuCount
}

private fun String.cpuUsageInTicks(): Long {
    // Fields 14 and 15 of /proc/self/stat are the user and system time in clock ticks.
    val split = this.split(" ")
    // split(" ") assumes no spaces before field 14; a process name containing spaces would shift
    // the indices.
    return split[13].toLong() + split[14].toLong()
}

fun memoryUsage(): Long {
    val memoryInfo = Debug.MemoryInfo()
    Debug.getMemoryInfo(memoryInfo)

    // totalPrivateDirty is reported in kilobytes.
    return memoryInfo.totalPrivateDirty.toLong() * 1024
}

private fun queryNetworkInterfaces(context: Context): List<NetworkInterfaceInfo> {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Networks without link properties or capabilities are skipped.
    return connectivityManager.allNetworks
            .mapNotNull {
                val linkProperties = connectivityManager.getLinkProperties(it)
                val networkCapabilities = connectivityManager.getNetworkCapabilities(it)
                if (linkProperties != null && networkCapabilities != null) {
                    NetworkInterfaceInfo(
                            displayName = linkProperties.networkInterfaceDisplayName(networkCapabilities),
                            addresses = linkProperties.linkAddresses
                                    .mapNotNull { linkAddress -> linkAddress.networkAddressInfo() },
                            gateway = linkProperties.defaultGateway()?.hostAddress
                    )
                } else {
                    null
                }
            }
}

private fun LinkProperties.networkInterfaceDisplayName(capabilities: NetworkCapabilities) = when {
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular Interface ($interfaceName)"
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi Interface ($interfaceName)"
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "Bluetooth Interface ($interfaceName)"
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet Interface ($interfaceName)"
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN Interface ($interfaceName)"
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> "LoWPAN Interface ($interfaceName)"
    else -> "Network Interface ($interfaceName)"
}

private fun LinkAddress.networkAddressInfo(): NetworkAddressInfo? {
    // Link-local addresses are excluded from the reported address list.
    return if (address.isLinkLocalAddress) {
        null
    } else {
        NetworkAddressInfo(
                address = address.hostAddress,
                netmask = address.netmask(prefixLength).hostAddress
        )
    }
}

/**
 * The gateway comes from the first default route; null when there is none.
 */
private fun LinkProperties.defaultGateway() = routes
        .firstOrNull { it.isDefaultRoute }
        ?.gateway

// Builds a subnet mask of the address's length with the first prefixLength bits set.
private fun InetAddress.netmask(prefixLength: Int): InetAddress {
    val binaryMask = ByteArray(address.size)

    // The prefix is capped at the address width, so an oversized prefix cannot index past the mask
    // array.
    for (i in 0 until prefixLength.coerceAtMost(binaryMask.size * 8)) {
        val index = i / Byte.SIZE_BITS
        val bitIndex = i % Byte.SIZE_BITS
        // The top bit of a byte shifted right by bitIndex. For example, bit 10 sets 0x20 in byte
        // 1, so a /20 IPv4 prefix gives 255.255.240.0.
        val mask = (1 shl (Byte.SIZE_BITS - 1)) ushr bitIndex
        binaryMask[index] = (binaryMask[index].toInt() or mask).toByte()
    }

    return InetAddress.getByAddress(binaryMask)
}

suspend fun Context.querySystemInfo(): SystemInfo {
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val resolver = contentResolver

    return SystemInfo(
            osVersion = Build.VERSION.RELEASE,
            appVersion = "1.19.4",
            deviceModel = deviceModel(),
            deviceName = Settings.Global.getString(resolver, Settings.Global.DEVICE_NAME),
            deviceUptime = SystemClock.elapsedRealtime(),
            screenWidth = windowManager.screenSize().x,
            screenHeight = windowManager.screenSize().y,
            mediaVolume = mediaVolume(audioManager),
            cpuTemperature = cpuTemperature(this),
            cpuUsage = cpuUsage(),
            memoryUsage = memoryUsage(),
            systemTime = Date(),
            timeZone = TimeZone.getDefault().id,
            autoTimeEnabled = Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME) != 0,
            networkInterfaces = queryNetworkInterfaces(this),
            networkRxBytes = TrafficStats.getTotalRxBytes(),
            networkTxBytes = TrafficStats.getTotalTxBytes(),
            storage = storageInfo(this),
            isProvisioned = isDeviceOwner(this)
    )
}

fun storageInfo(context: Context): StorageInfo {
    // Falls back to internal storage when external storage is unavailable.
    val storageFile = context.getExternalFilesDir(null) ?: context.filesDir  // filesDir is internal storage
    val statFs = StatFs(storageFile.path)

    return StorageInfo(statFs.freeBytes, statFs.totalBytes)
}
