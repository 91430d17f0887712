package com.melnetix.androidplayer

import java.io.ByteArrayOutputStream
import java.io.InputStream

import nu.xom.Attribute
import nu.xom.Builder
import nu.xom.Document
import nu.xom.Element
import nu.xom.Serializer

import okhttp3.MediaType.Companion.toMediaType

internal val xmlContentType = "application/xml;charset=utf-8".toMediaType()
internal val jpegContentType = "image/jpeg".toMediaType()
internal val textContentType = "text/plain;charset=UTF-8".toMediaType()

/**
 * Builds the status report as one root element whose attributes carry every scalar value. Absent
 * optional values become empty attributes rather than being left out, so the set of attributes is
 * always the same.
 */
internal fun expressStatusXml(systemInfo: SystemInfo, playerStatus: PlayerStatus): Document {
    val xml = Element("express_status")
    xml.addAttribute(Attribute("version", systemInfo.appVersion))
    xml.addAttribute(Attribute("sequence_serial", playerStatus.sequenceSerial?.toString() ?: ""))
    xml.addAttribute(Attribute("screen_width", systemInfo.screenWidth.toString()))
    xml.addAttribute(Attribute("screen_height", systemInfo.screenHeight.toString()))
    xml.addAttribute(Attribute("master_volume", systemInfo.mediaVolume.toString()))
    xml.addAttribute(Attribute("cpu_temperature", systemInfo.cpuTemperature?.toString() ?: ""))
    // The usage value is multiplied by 100, so a usage of 0.42 is reported as 42.0.
    xml.addAttribute(Attribute("cpu_load", (systemInfo.cpuUsage * 100).toString()))
    xml.addAttribute(Attribute("signage_process_memory_usage", systemInfo.memoryUsage.toString()))
    xml.addAttribute(Attribute("clock", systemInfo.systemTime.isoFormat()))
    xml.addAttribute(Attribute("time_zone", systemInfo.timeZone))
    xml.addAttribute(Attribute("machine_name", systemInfo.deviceName))
    xml.addAttribute(Attribute("os_type", "android"))
    xml.addAttribute(Attribute("os_version", "Android ${systemInfo.osVersion}"))
    xml.addAttribute(Attribute("ntp_server", if (systemInfo.autoTimeEnabled) "auto" else ""))
    // The 32-bit counter is clamped at Int.MAX_VALUE instead of wrapping. An uptime of 3000000000
    // is reported as 2147483647 here, while the full value goes in tick_count_64.
    xml.addAttribute(
        Attribute("tick_count", systemInfo.deviceUptime.coerceAtMost(Int.MAX_VALUE.toLong()).toString()))
    xml.addAttribute(Attribute("tick_count_64", systemInfo.deviceUptime.toString()))
    xml.addAttribute(Attribute("startup_on", playerStatus.startupTime.isoFormat()))
    xml.addAttribute(Attribute("currently_playing_ad_type", playerStatus.playingMediaId?.type ?: ""))
    xml.addAttribute(
        Attribute("currently_playing_ad_id", playerStatus.playingMediaId?.number?.toString() ?: ""))
    xml.addAttribute(
        Attribute("currently_playing_ad_at",
            playerStatus.playingStartTime?.let { it.isoFormat() } ?: ""))
    xml.addAttribute(
        Attribute("last_sequence_check",
            playerStatus.sequenceRefreshTime?.let { it.isoFormat() } ?: ""))
    xml.addAttribute(Attribute("report_logs_size", playerStatus.reportSize.toString()))
    // This is always "true", whatever the report contains.
    xml.addAttribute(Attribute("report_logs_have_player_state", "true"))
    xml.addAttribute(Attribute("is_screenshot_solid", playerStatus.isSolidScreenshot.toString()))
    AppLog.info("express status is_screenshot_solid=${playerStatus.isSolidScreenshot}")
    xml.addAttribute(Attribute("is_provisioned", systemInfo.isProvisioned.toString()))

    xml.appendChild(hardwareInfoXml(systemInfo))

    for (monitorStatus in playerStatus.screenStatuses) {
        xml.appendChild(screenStatusXml(monitorStatus))
    }

    for (interfaceInfo in systemInfo.networkInterfaces) {
        xml.appendChild(networkAdapterXml(interfaceInfo))
    }
    // Traffic counters are reported on the first adapter only
    xml.getChildElements("adapter").firstOrNull()?.let { adapter ->
        adapter.addAttribute(Attribute("bytes_sent", systemInfo.networkTxBytes.toString()))
        adapter.addAttribute(Attribute("bytes_received", systemInfo.networkRxBytes.toString()))
    }
    xml.appendChild(storageInfoXml(systemInfo.storage))

    return Document(xml)
}

private fun hardwareInfoXml(systemInfo: SystemInfo): Element {
    val xml = Element("hardware_info")
    xml.addAttribute(Attribute("model_name", systemInfo.deviceModel))
    return xml
}

private fun networkAdapterXml(interfaceInfo: NetworkInterfaceInfo): Element {
    val xml = Element("adapter")
    xml.addAttribute(Attribute("caption", interfaceInfo.displayName))
    for (info in interfaceInfo.addresses) {
        val ip = Element("ip")
        ip.addAttribute(Attribute("address", info.address))
        ip.addAttribute(Attribute("netmask", info.netmask))
        // Every ip element of an interface gets the same interface-level gateway. With no gateway,
        // the attribute is written empty.
        ip.addAttribute(Attribute("gateway", interfaceInfo.gateway ?: ""))
        xml.appendChild(ip)
    }
    return xml
}

private fun screenStatusXml(status: ScreenStatus): Element {
    val xml = Element("monitor_status")
    xml.addAttribute(Attribute("protocol", when (status.protocol) {
        ScreenProtocol.ANDROID -> "ANDROID"
        ScreenProtocol.LG -> "LG"
        ScreenProtocol.COLORLIGHT -> "COLORLIGHT"
        ScreenProtocol.NOVASTAR -> "NOVASTAR"
    }))
    xml.addAttribute(Attribute("power", when (status.power) {
        // Power is a numeric tri-state: -1 for unknown, 1 for on, 0 for off.
        ScreenPower.UNKNOWN -> "-1"
        ScreenPower.ON -> "1"
        ScreenPower.OFF -> "0"
    }))
    // Unlike the express status attributes, absent screen values are left out entirely rather than
    // written empty.
    status.brightness?.let { xml.addAttribute(Attribute("brightness", it.toString())) }
    status.input?.let { xml.addAttribute(Attribute("input", it.toString())) }
    status.aspect?.let { xml.addAttribute(Attribute("aspect", it.toString())) }
    status.volume?.let { xml.addAttribute(Attribute("volume", it.toString())) }
    status.mute?.let { xml.addAttribute(Attribute("mute", if (it) "1" else "0")) }
    return xml
}

private fun storageInfoXml(storageInfo: StorageInfo): Element {
    val xml = Element("disk")
    xml.addAttribute(Attribute("deviceid", "default"))
    xml.addAttribute(Attribute("freespace", storageInfo.freeBytes.toString()))
    xml.addAttribute(Attribute("size", storageInfo.totalBytes.toString()))
    return xml
}

/**
 * Wraps a single error in an errors root element, so each call reports exactly one error.
 */
internal fun playerErrorXml(playerError: PlayerError): Document {
    val xml = Element("errors")
    val error = Element("error")
    error.addAttribute(Attribute("version", "1"))
    error.addAttribute(Attribute("timestamp", playerError.timestamp.isoFormat()))
    error.addAttribute(Attribute("type", playerError.type.toString()))
    error.addAttribute(Attribute("message", playerError.message))
    error.addAttribute(Attribute("details", playerError.details ?: ""))
    xml.appendChild(error)
    return Document(xml)
}

internal fun serialize(document: Document): ByteArray {
    val outputStream = ByteArrayOutputStream()
    Serializer(outputStream, "UTF-8").write(document)
    return outputStream.toByteArray()
}

/**
 * Returns null both when no Android update entry exists and on any parse or read failure. Callers
 * cannot tell "no update" from "bad response".
 */
internal fun parseAppUpdateInfo(input: InputStream): AppUpdateInfo? {
    return try {
        val document = Builder().build(input)
        // Only the first update element with os_type android is used, and any later ones are
        // ignored.
        val appElement =
            document.rootElement.query("/playlist/updates/update[@os_type='android']")
                .firstOrNull() as? Element ?: run {
                AppLog.info("No app update available")
                return null
            }

        AppUpdateInfo(
            appElement.attributeString("version"),
            appElement.attributeString("url"),
            appElement.getAttributeValue("md5"))
    } catch (e: Exception) {
        AppLog.error("Cannot parse server response when checking for app updates: $e")
        null
    }
}

/**
 * The ParseException thrown here is caught by the surrounding catch in parseAppUpdateInfo and
 * turned into a null result.
 */
private fun Element.attributeString(name: String): String =
    getAttributeValue(name) ?: throw ParseException("Missing $name in $localName element")
