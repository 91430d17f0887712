@file:JvmName("PreferencesKt")

package com.melnetix.androidplayer

import android.content.SharedPreferences

private const val LEGACY_SERVER_URL = "http://app.player-service.example"

const val DEFAULT_SERVER_URL = "https://player-service.example"

/**
 * Needed because getInt cannot signal absence; a stored 0 is returned as 0, not null.
 */
internal fun SharedPreferences.getIntOrNull(key: String): Int? {
    return if (contains(key)) getInt(key, 0) else null
}

/**
 * True only when no key at all is stored, which marks a fresh install.
 */
internal fun SharedPreferences.isEmpty(): Boolean {
    return all.isEmpty()
}
