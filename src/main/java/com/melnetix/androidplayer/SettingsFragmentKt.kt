@file:JvmName("SettingsFragmentKt")

package com.melnetix.androidplayer

private val serverUrlPresets = listOf(
    "https://display.example",
    "http://app.display.example",
    "https://test.display.example"
)

// Returns the preset after the current URL, or the first preset if the URL is not a preset.
internal fun cycleServerUrlPresets(currentUrl: String?) : String {
    val index = serverUrlPresets.indexOf(currentUrl)

    if (index < 0) {
        return serverUrlPresets.first()
    }

    // The modulo wraps from the last preset to the first: index 2 gives preset 0.
    return serverUrlPresets[(index + 1) % serverUrlPresets.size]
}
