/*
 * Turns a sequence XML document, read from a file or from bytes, into a Sequence object tree, or
 * into null when anything in it is wrong. Both public entry points feed one private
 * parseSequence(InputStream), which walks the document top-down and calls a parse function for
 * each kind of element. Each of those functions builds one data object from its element. The
 * Element helpers at the end give the rule for required and optional data: attribute,
 * attributeString and child throw SequenceException through throwError when data is missing, the
 * OrNull forms give null, and callers put a default in place of that null. A single catch in
 * parseSequence(InputStream) turns every such throw into a log line and a null result, so callers
 * never get a half-built sequence.
 */
package com.melnetix.androidplayer

import android.graphics.Rect
import android.util.Size
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeParseException

import nu.xom.Builder
import nu.xom.Element

/**
 * Only errors from opening or reading the file are caught here; parse errors are already turned
 * into null inside, so the result is a Sequence or null either way.
 */
fun parseSequence(file: File) =
    try {
        // use closes the file stream once parsing returns, whether it produced a sequence or null.
        file.inputStream().use { parseSequence(it) }
    } catch (ex: IOException) {
        AppLog.error("Cannot read sequence file: $ex")
        null
    }

/**
 * Needs no IOException catch of its own: ByteArrayInputStream reads from memory, and malformed
 * content comes back as null through the inner parser's catch.
 */
fun parseSequence(bytes: ByteArray) =
    ByteArrayInputStream(bytes).use { parseSequence(it) }

/**
 * Any failure, including a wrong root element or a missing or malformed attribute, is logged and
 * gives null instead of a partial sequence.
 */
private fun parseSequence(input: InputStream) =
    try {
        // The whole document is built in memory before any element is read, so XML that is not
        // well-formed fails here, before any Sequence field is looked at.
        val root = Builder().build(input).rootElement
        // localName is compared, so a namespace prefix on the root does not matter. A root with
        // any other name throws, and the catch below turns it into null.
        if (root.localName != "sequence")
            throwError("Invalid file format")

        // screenSize is the only required child here. browser and timers get default objects when
        // missing, while rebootSchedule and audienceDetector stay null. syncOutputUrl is taken raw
        // and is null when absent. If two channels share an id, associateBy keeps the later one.
        // Boolean attributes must be exactly "true" or "false", so "True" or "1" fails.
        Sequence(
            serial = root.attribute("serial", String::toIntOrNull),
            emergencyMode = root.attribute("emergencyMode", String::toBooleanStrictOrNull),
            defaultChannelId = root.attribute("defaultChannelId", String::toIntOrNull),
            files = root.children("files", "file").map { parseResource(it) },
            // Keyed by the channel's own id.
            channels = root.children("channels", "channel")
                .map { parseChannel(it) }
                .associateBy { it.id },
            browser = root.childOrNull("browser")?.let { parseBrowserConfig(it) } ?: BrowserConfig(),
            browserTriggers = root.children("browserTriggers", "browserTrigger")
                .map { parseBrowserTrigger(it) },
            timers = root.childOrNull("timers")?.let { parseTimers(it) } ?: SequenceTimers(),
            screenSize = parseSize(root.child("screenSize")),
            screenOrientation = root.attribute("screenOrientation") { enumOrNull<ScreenOrientation>(it) },
            screenPosition = root.childOrNull("screenPosition")?.let { parseScreenPosition(it) } ?: ScreenPosition(),
            screenshotScale = root.attribute("screenshotScale", String::toFloatOrNull),
            screenControls = root.children("screenControls", "screenControl")
                .map { parseScreenControl(it) },
            // Without a screen schedule no day has a window.
            screenSchedule = root.childOrNull("screenSchedule")?.let { parseScreenSchedule(it) } ?: ScreenSchedule.EMPTY,
            rebootSchedule = root.childOrNull("rebootSchedule")?.let { parseRebootSchedule(it) },
            audienceDetector = root.childOrNull("audienceDetector")?.let { parseAudienceDetector(it) },
            syncTeamId = root.attributeOrNull("syncTeamId", String::toIntOrNull),
            isSyncTeamMaster = root.attribute("isSyncTeamMaster", String::toBooleanStrictOrNull),
            syncOutputUrl = root.getAttributeValue("syncOutputUrl"),
            enableOfflineIndicator = root.attribute("enableOfflineIndicator", String::toBooleanStrictOrNull),
            solidScreenThreshold = root.attribute("solidScreenThreshold", String::toFloatOrNull),
        )
    } catch (ex: Exception) {
        // Also catches XOM's parse errors and the SequenceException messages built by the helpers,
        // for example "Missing serial in sequence element", so the log names the first problem
        // met.
        AppLog.error("Cannot parse sequence file: $ex")
        null
    }

/**
 * An empty url, filename or md5 passes, because attributeString only rejects a missing attribute.
 * size may be left out, but if present it must parse as a Long.
 */
private fun parseResource(elem: Element) =
    SequenceResource(
        url = elem.attributeString("url"),
        filename = elem.attributeString("filename"),
        md5 = elem.attributeString("md5"),
        size = elem.attributeOrNull("size", String::toLongOrNull),
    )

/**
 * id is required; label may be absent and is then null.
 */
private fun parseChannel(elem: Element) =
    SequenceChannel(
        id = elem.attribute("id", String::toIntOrNull),
        label = elem.getAttributeValue("label"),
        frames = elem.children("frames", "frame").map { parseFrame(it) },
    )

/**
 * Both rect and playlist must be present, or the whole sequence fails.
 */
private fun parseFrame(elem: Element) =
    SequenceFrame(
        label = elem.getAttributeValue("label"),
        rect = parseRect(elem.child("rect")),
        playlist = parsePlaylist(elem.child("playlist")),
    )

/**
 * Rect takes edges, not a size: left="10" and right="110" give a frame 100 pixels wide. All four
 * edges are required.
 */
private fun parseRect(elem: Element) =
    Rect(
        elem.attribute("left", String::toIntOrNull),
        elem.attribute("top", String::toIntOrNull),
        elem.attribute("right", String::toIntOrNull),
        elem.attribute("bottom", String::toIntOrNull),
    )

/**
 * A missing groups or mediaTriggers wrapper gives an empty list, not an error.
 */
private fun parsePlaylist(elem: Element) =
    SequencePlaylist(
        groups = elem.children("groups", "group").map { parseMediaGroup(it) },
        mediaTriggers = elem.children("mediaTriggers", "mediaTrigger").map { parseMediaTrigger(it) },
    )

/**
 * order and timesMore fall back to the defaults of SequenceMediaGroup.
 */
private fun parseMediaGroup(elem: Element) =
    SequenceMediaGroup(
        items = elem.children("items", "item").map { parseMedia(it) },
        order = elem.attributeOrNull("order") { enumOrNull<MediaGroupOrder>(it) } ?: MediaGroupOrder.ALL_ORDERED,
        timesMore = elem.attributeOrNull("timesMore", String::toIntOrNull) ?: 1,
    )

/**
 * The media element is read by the same parseMedia as playlist items, so it has the same required
 * id, source and schedule.
 */
private fun parseMediaTrigger(elem: Element) =
    SequenceMediaTrigger(
        media = parseMedia(elem.child("media")),
        triggers = parseTriggerSet(elem.child("triggers")),
    )

/**
 * id, source and schedule are required; the rest falls back to the defaults of SequenceMedia.
 */
private fun parseMedia(elem: Element) =
    SequenceMedia(
        id = parseMediaId(elem.child("id")),
        source = parseMediaSource(elem.child("source")),
        durationMs = elem.attributeOrNull("durationMs", String::toLongOrNull),
        schedule = parseMediaSchedule(elem.child("schedule")),
        priority = elem.attributeOrNull("priority", String::toBooleanStrictOrNull) ?: false,
        conditions = elem.childOrNull("conditions")?.let { parseConditionSet(it) } ?: ConditionSet(),
        rotation = elem.attributeOrNull("rotation") { enumOrNull<MediaRotation>(it) },
        transition = elem.childOrNull("transition")?.let { parseMediaTransition(it) },
        label = elem.getAttributeValue("label"),
    )

/**
 * type may be absent and is then null; number is a required Int.
 */
private fun parseMediaId(elem: Element) =
    SequenceMediaId(
        type = elem.getAttributeValue("type"),
        number = elem.attribute("number", String::toIntOrNull),
    )

/**
 * type selects the subclass. "file" then needs filename and "url" needs url. Any other value, for
 * example "stream", throws, so the whole sequence is null.
 */
private fun parseMediaSource(elem: Element): SequenceMediaSource =
    when (val type = elem.attributeString("type")) {
        "file" -> SequenceMediaFile(elem.attributeString("filename"))
        "url" -> SequenceMediaUrl(elem.attributeString("url"))
        else -> throwError("Unknown type $type in ${elem.localName} element")
    }

/**
 * startDate and endDate are required; dayOfWeekMask, startTime and endTime fall back to the
 * defaults of MediaSchedule.
 */
private fun parseMediaSchedule(elem: Element) =
    MediaSchedule(
        startDate = elem.attribute("startDate", ::localDateTimeOrNull),
        endDate = elem.attribute("endDate", ::localDateTimeOrNull),
        dayOfWeekMask = elem.attributeOrNull("dayOfWeekMask", String::toIntOrNull) ?: MediaSchedule.EVERYDAY,
        startTime = elem.attributeOrNull("startTime", ::localTimeOrNull) ?: LocalTime.MIN,
        endTime = elem.attributeOrNull("endTime", ::localTimeOrNull),
    )

/**
 * type must match a MediaTransitionType constant name exactly, and duration is a required Long.
 */
private fun parseMediaTransition(elem: Element) =
    MediaTransition(
        type = elem.attribute("type") { enumOrNull<MediaTransitionType>(it) },
        duration = elem.attribute("duration", String::toLongOrNull),
    )

/**
 * Each of the three conditions is optional and stays null when its element is missing.
 */
private fun parseConditionSet(elem: Element) =
    ConditionSet(
        audienceCondition = elem.childOrNull("audienceCondition")?.let { parseAudienceCondition(it) },
        remoteCondition = elem.childOrNull("remoteCondition")?.let { parseRemoteCondition(it) },
        weatherCondition = elem.childOrNull("weatherCondition")?.let { parseWeatherCondition(it) },
    )

/**
 * Missing bounds stay open, as in AudienceCondition.
 */
private fun parseAudienceCondition(elem: Element) =
    AudienceCondition(
        amountFrom = elem.attributeOrNull("amountFrom", String::toIntOrNull) ?: Int.MIN_VALUE,
        amountTo = elem.attributeOrNull("amountTo", String::toIntOrNull) ?: Int.MAX_VALUE,
        ageFrom = elem.attributeOrNull("ageFrom", String::toIntOrNull) ?: Int.MIN_VALUE,
        ageTo = elem.attributeOrNull("ageTo", String::toIntOrNull) ?: Int.MAX_VALUE,
        gender = elem.attributeOrNull("gender") { enumOrNull<GenderCondition>(it) } ?: GenderCondition.ANY,
    )

/**
 * id is required; "abc" or a missing id fails the sequence.
 */
private fun parseRemoteCondition(elem: Element) =
    RemoteCondition(
        id = elem.attribute("id", String::toIntOrNull),
    )

/**
 * Missing bounds stay open and a missing state matches any weather, as in WeatherCondition.
 */
private fun parseWeatherCondition(elem: Element) =
    WeatherCondition(
        location = parseWeatherLocation(elem.child("location")),
        temperatureFrom = elem.attributeOrNull("temperatureFrom", String::toFloatOrNull) ?: Float.NEGATIVE_INFINITY,
        temperatureTo = elem.attributeOrNull("temperatureTo", String::toFloatOrNull) ?: Float.POSITIVE_INFINITY,
        state = elem.attributeOrNull("state", String::toIntOrNull) ?: WEATHER_STATE_ANY,
    )

/**
 * latitude and longitude are required Doubles; label is optional.
 */
private fun parseWeatherLocation(elem: Element) =
    WeatherLocation(
        latitude = elem.attribute("latitude", String::toDoubleOrNull),
        longitude = elem.attribute("longitude", String::toDoubleOrNull),
        label = elem.getAttributeValue("label"),
    )

/**
 * Both lists may be left out and are then empty.
 */
private fun parseTriggerSet(elem: Element) =
    TriggerSet(
        keyPressTriggers = elem.children("keyPressTriggers", "keyPressTrigger").map {
            // A keyPressTrigger without a numeric keyCode fails the sequence.
            KeyPressTrigger(keyCode = it.attribute("keyCode", String::toIntOrNull))
        },
        audienceTriggers = elem.children("audienceTriggers", "audienceTrigger").map {
            // Each audienceTrigger must hold an audienceCondition child; its bounds and gender
            // still default to open or ANY.
            AudienceTrigger(audienceCondition = parseAudienceCondition(it.child("audienceCondition")))
        },
    )

/**
 * Every setting may be left out and then keeps the default of BrowserConfig.
 */
private fun parseBrowserConfig(elem: Element): BrowserConfig {
    // Defaults come from a default-built BrowserConfig, so they are kept only in that class.
    // homePage, inactivityTimeout and inactivityMessage are passed as null when missing instead.
    val defaults = BrowserConfig()
    return BrowserConfig(
        homePage = elem.childOrNull("homePage")?.let { parseBrowserPage(it) },
        launchAtStartup = elem.attributeOrNull("launchAtStartup", String::toBooleanStrictOrNull)
            ?: defaults.launchAtStartup,
        inactivityTimeout = elem.attributeOrNull("inactivityTimeout", String::toLongOrNull),
        inactivityShowMessage = elem.attributeOrNull("inactivityShowMessage", String::toBooleanStrictOrNull)
            ?: defaults.inactivityShowMessage,
        inactivityMessage = elem.getAttributeValue("inactivityMessage"),
        signageAfterTimeout = elem.attributeOrNull("signageAfterTimeout", String::toBooleanStrictOrNull)
            ?: defaults.signageAfterTimeout,
        cleanSessionOnTimeout = elem.attributeOrNull("cleanSessionOnTimeout", String::toBooleanStrictOrNull)
            ?: defaults.cleanSessionOnTimeout,
        activeInBackground = elem.attributeOrNull("activeInBackground", String::toBooleanStrictOrNull)
            ?: defaults.activeInBackground,
        enableToolbar = elem.attributeOrNull("enableToolbar", String::toBooleanStrictOrNull)
            ?: defaults.enableToolbar,
        toolbarPlacement = elem.attributeOrNull("toolbarPlacement") { enumOrNull<BrowserToolbarPlacement>(it) }
            ?: defaults.toolbarPlacement,
        showKeyboard = elem.attributeOrNull("showKeyboard", String::toBooleanStrictOrNull)
            ?: defaults.showKeyboard,
        // Each URL is the text of one allowedUrl element.
        allowedUrls = elem.children("allowedUrls", "allowedUrl").map { it.value },
    )
}

/**
 * For "portal", a missing path becomes an empty string rather than an error. For "url", url is
 * required.
 */
private fun parseBrowserPage(elem: Element): BrowserPage =
    when (val type = elem.attributeString("type")) {
        "portal" -> BrowserPortal(elem.getAttributeValue("path") ?: "")
        "url" -> BrowserUrl(elem.attributeString("url"))
        else -> throwError("Unknown type $type in ${elem.localName} element")
    }

/**
 * Both the page and the triggers element are required.
 */
private fun parseBrowserTrigger(elem: Element) =
    BrowserTrigger(
        page = parseBrowserPage(elem.child("page")),
        triggers = parseTriggerSet(elem.child("triggers")),
    )

/**
 * Each period may be left out and is then null, but a non-numeric value such as "10s" is an error.
 */
private fun parseTimers(elem: Element) =
    SequenceTimers(
        sequenceRefreshPeriod = elem.attributeOrNull("sequenceRefreshPeriod", String::toLongOrNull),
        expressStatusPeriod = elem.attributeOrNull("expressStatusPeriod", String::toLongOrNull),
        screenshotPeriod = elem.attributeOrNull("screenshotPeriod", String::toLongOrNull),
        reportPeriod = elem.attributeOrNull("reportPeriod", String::toLongOrNull),
    )

/**
 * Both width and height are required Ints.
 */
private fun parseSize(elem: Element) =
    Size(
        elem.attribute("width", String::toIntOrNull),
        elem.attribute("height", String::toIntOrNull),
    )

/**
 * A missing x or y is 0.
 */
private fun parseScreenPosition(elem: Element) =
    ScreenPosition(
        x = elem.attributeOrNull("x", String::toFloatOrNull) ?: 0f,
        y = elem.attributeOrNull("y", String::toFloatOrNull) ?: 0f,
    )

/**
 * protocol must be a ScreenProtocol constant name. params is a required string, possibly empty,
 * and brightness is a required Int.
 */
private fun parseScreenControl(elem: Element) =
    ScreenControlConfig(
        protocol = elem.attribute("protocol") { enumOrNull<ScreenProtocol>(it) },
        params = elem.attributeString("params"),
        brightness = elem.attribute("brightness", String::toIntOrNull),
    )

/**
 * All fourteen times are required; a day whose start equals its end has no window.
 */
private fun parseScreenSchedule(elem: Element) =
    ScreenSchedule(
        sunStartTime = elem.attribute("sunStartTime", ::localTimeOrNull),
        sunEndTime = elem.attribute("sunEndTime", ::localTimeOrNull),
        monStartTime = elem.attribute("monStartTime", ::localTimeOrNull),
        monEndTime = elem.attribute("monEndTime", ::localTimeOrNull),
        tueStartTime = elem.attribute("tueStartTime", ::localTimeOrNull),
        tueEndTime = elem.attribute("tueEndTime", ::localTimeOrNull),
        wedStartTime = elem.attribute("wedStartTime", ::localTimeOrNull),
        wedEndTime = elem.attribute("wedEndTime", ::localTimeOrNull),
        thuStartTime = elem.attribute("thuStartTime", ::localTimeOrNull),
        thuEndTime = elem.attribute("thuEndTime", ::localTimeOrNull),
        friStartTime = elem.attribute("friStartTime", ::localTimeOrNull),
        friEndTime = elem.attribute("friEndTime", ::localTimeOrNull),
        satStartTime = elem.attribute("satStartTime", ::localTimeOrNull),
        satEndTime = elem.attribute("satEndTime", ::localTimeOrNull),
    )

/**
 * "daily" needs only time. "dayOfWeekInMonth" also needs the two enum names; dayOfWeek uses
 * java.time names, so "MONDAY" works and "monday" or "Mon" fails.
 */
private fun parseRebootSchedule(elem: Element): RebootSchedule =
    when (val type = elem.attributeString("type")) {
        "daily" -> RebootScheduleDaily(
            time = elem.attribute("time", ::localTimeOrNull),
        )
        "dayOfWeekInMonth" -> RebootScheduleDayOfWeekInMonth(
            dayOfWeekOrdinal = elem.attribute("dayOfWeekOrdinal") { enumOrNull<DayOfWeekOrdinal>(it) },
            dayOfWeek = elem.attribute("dayOfWeek") { enumOrNull<DayOfWeek>(it) },
            time = elem.attribute("time", ::localTimeOrNull),
        )
        else -> throwError("Unknown type $type in ${elem.localName} element")
    }

/**
 * "seemetrix" is the only type understood; any other throws.
 */
private fun parseAudienceDetector(elem: Element): AudienceDetectorConfig =
    when (val type = elem.attributeString("type")) {
        "seemetrix" -> AudienceDetectorConfigSeemetrix(elem.attributeString("url"))
        else -> throwError("Unknown type $type in ${elem.localName} element")
    }

/**
 * An attribute that is present but empty is returned as is; only a missing attribute throws.
 */
private fun Element.attributeString(name: String): String {
    val value = getAttributeValue(name)
    if (value == null)
        throwError("Missing $name in $localName element")

    return value
}

/**
 * A missing attribute is an error; so is one that parse turns into null.
 */
private fun <T : Any> Element.attribute(name: String, parse: (String) -> T?): T =
    attributeOrNull(name, parse) ?: throwError("Missing $name in $localName element")

/**
 * A missing attribute gives null, but a present one that parse rejects is an error.
 */
private fun <T : Any> Element.attributeOrNull(name: String, parse: (String) -> T?): T? {
    // Example with timesMore: missing gives null, and parseMediaGroup then uses 1; "abc" makes
    // toIntOrNull give null, which throws "Invalid timesMore in group element: abc".
    val value = getAttributeValue(name) ?: return null
    return parse(value) ?: throwError("Invalid $name in $localName element: $value")
}

/**
 * Only the first child with that name is used; later ones with the same name are ignored.
 */
private fun Element.child(name: String): Element =
    getFirstChildElement(name) ?: throwError("Missing $name in $localName element")

private fun Element.childOrNull(name: String): Element? =
    getFirstChildElement(name)

/**
 * The items of a list field: a missing wrapper element gives an empty list.
 */
private fun Element.children(listName: String, itemName: String) =
    query("./$listName/$itemName").map { it as Element }

/**
 * Matches the constant name exactly and case-sensitively, by a linear scan: "ALL_ORDERED" matches,
 * "all_ordered" gives null, which the attribute helpers report as an error.
 */
private inline fun <reified T : Enum<T>> enumOrNull(value: String): T? =
    enumValues<T>().firstOrNull { it.name == value }

/**
 * Accepts ISO local times such as "08:00" or "08:00:30"; "8:00" does not parse and gives null.
 */
private fun localTimeOrNull(value: String): LocalTime? =
    try {
        LocalTime.parse(value)
    } catch (ex: DateTimeParseException) {
        null
    }

/**
 * Needs a date and a time joined by 'T', with no offset or zone. A date alone or a value ending in
 * "Z" gives null.
 */
private fun localDateTimeOrNull(value: String): LocalDateTime? =
    try {
        LocalDateTime.parse(value)
    } catch (ex: DateTimeParseException) {
        null
    }

/**
 * Returning Nothing lets it stand in elvis expressions and when branches with any expected type;
 * the exception always ends in the catch of parseSequence(InputStream).
 */
private fun throwError(message: String): Nothing =
    throw SequenceException(message)
