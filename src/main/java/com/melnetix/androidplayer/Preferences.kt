/*
 * Keeps the player's settings in the private "player" SharedPreferences file and mirrors each one
 * in a backing field. The init block first fills in a server URL and a player UUID when they are
 * missing, then loads every value once. After that, getters only read the fields. Each setter
 * writes storage first and then updates its field. getInstance hands out one shared instance built
 * from the application context.
 */
package com.melnetix.androidplayer

import android.content.Context
import androidx.core.content.edit
import java.net.InetSocketAddress
import java.util.UUID
import android.content.SharedPreferences

class Preferences(context: Context) {
    private val preferences = context.getSharedPreferences(
        "player", Context.MODE_PRIVATE
    )

    private var _playerId: String?
    private var _serverUrl: String
    private var _isAutoRestartEnabled: Boolean
    private var _isAutoUpdateEnabled: Boolean
    private var _isScreenCaptureAllowed: Boolean
    private var _isRemoteAccessEnabled: Boolean
    private var _isWebContentDebuggingEnabled: Boolean
    private var _isLEDScreenEnabled: Boolean
    private var _syncTeamPort: Int
    private var _syncTeamBroadcastAddress: InetSocketAddress

    init {
        // This must run before initializePlayerUUID, because it checks whether the preferences are
        // empty; storing the UUID first would make a fresh install look existing and give it the
        // legacy URL.
        if (!preferences.contains("server_url")) {
            initializeServerURL()
        }
        // A UUID is generated only when neither key exists, so a numeric id set earlier survives
        // restarts.
        if (!preferences.contains("player_uuid") && !preferences.contains("player_id")) {
            initializePlayerUUID()
        }
        // A numeric player_id wins over player_uuid. The !! is reached only when player_id is
        // absent, and then player_uuid was either already present or was just written above.
        _playerId = preferences.getIntOrNull("player_id")?.toString()
            ?: preferences.getString("player_uuid", null)!!
        _serverUrl = preferences.getString("server_url", null) ?: DEFAULT_SERVER_URL
        _isAutoRestartEnabled = preferences.getBoolean("auto_restart", false)
        _isAutoUpdateEnabled = preferences.getBoolean("auto_update", false)
        _isScreenCaptureAllowed = preferences.getBoolean("screen_capture_allowed", false)
        _isRemoteAccessEnabled = preferences.getBoolean("remote_access", false)
        _isWebContentDebuggingEnabled = preferences.getBoolean("web_content_debugging", false)
        // When the key was never written, the default follows the device check, so LED controllers
        // start with the LED screen on.
        _isLEDScreenEnabled = preferences.getBoolean("led_screen", isLEDControllerDevice(context))
        // The sync team uses the team's port and broadcast address unless pointed elsewhere, such
        // as at this machine.
        _syncTeamPort = preferences.getInt("sync_team_port", BROADCAST_ADDRESS.port)
        _syncTeamBroadcastAddress = preferences.getString("sync_team_broadcast_address", null)
            ?.let { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }
            ?: BROADCAST_ADDRESS
    }

    /**
     * Existing installs (non-empty preferences) keep the legacy server URL,
     * new installs get the default server URL.
     */
    private fun initializeServerURL() {
        // An empty file means no key has been written yet, which is how a new install is told
        // apart from an existing one.
        val serverURL =
            if (preferences.isEmpty()) DEFAULT_SERVER_URL else LEGACY_SERVER_URL
        preferences.edit { putString("server_url", serverURL) }
    }

    /**
     * Stores a new random lowercase UUID as the player id.
     */
    private fun initializePlayerUUID() {
        // edit applies the change to the in-memory map right away, so the read in init just after
        // this call already sees the new UUID.
        preferences.edit {
            putString("player_uuid", UUID.randomUUID().toString().lowercase())
        }
    }

    /**
     * Numeric ids are stored as `player_id`, any other value as `player_uuid`.
     */
    var playerId: String?

        get() = _playerId
        set(value) {
            preferences.edit {
                // For example, "42" is stored as the int 42 and player_uuid is dropped, while
                // "abc" is stored as player_uuid and player_id is dropped. Only one key remains
                // either way, so the precedence in init stays unambiguous.
                val integerValue = value?.toIntOrNull()
                if (integerValue != null) {
                    putInt("player_id", integerValue)
                    remove("player_uuid")
                } else if (value != null) {
                    remove("player_id")
                    putString("player_uuid", value)
                } else {
                    // Clearing both keys means the next construction generates a fresh UUID.
                    remove("player_id")
                    remove("player_uuid")
                }
            }
            _playerId = value
        }

    var serverUrl: String
        get() = _serverUrl
        set(value) {
            preferences.edit { putString("server_url", value) }
            _serverUrl = value
        }

    var isAutoRestartEnabled: Boolean
        get() = _isAutoRestartEnabled
        set(value) {

            // A false value removes the key instead of storing false; it reads back as false
            // through the default in init.
            preferences.edit {
                if (value)
                    putBoolean("auto_restart", value)
                else
                    remove("auto_restart")
            }
            _isAutoRestartEnabled = value
        }

    var isAutoUpdateEnabled: Boolean
        get() = _isAutoUpdateEnabled
        set(value) {
            // Unlike auto_restart, false is stored explicitly here; both read back the same
            // because the default is false.
            preferences.edit { putBoolean("auto_update", value) }
            _isAutoUpdateEnabled = value
        }

    var isScreenCaptureAllowed: Boolean

        get() = _isScreenCaptureAllowed
        set(value) {
            preferences.edit {
                if (value)
                    putBoolean("screen_capture_allowed", value)
                else
                    remove("screen_capture_allowed")
            }
            _isScreenCaptureAllowed = value
        }


    var isRemoteAccessEnabled: Boolean
        get() = _isRemoteAccessEnabled
        set(value) {
            preferences.edit { putBoolean("remote_access", value) }
            _isRemoteAccessEnabled = value
        }

    var isWebContentDebuggingEnabled: Boolean
        get() = _isWebContentDebuggingEnabled
        set(value) {
            preferences.edit {
                if (value)
                    putBoolean("web_content_debugging", value)
                else
                    remove("web_content_debugging")
            }
            _isWebContentDebuggingEnabled = value
        }

    var isLEDScreenEnabled: Boolean
        get() = _isLEDScreenEnabled
        set(value) {
            // False is stored too, since the default given in init may be true on an LED
            // controller.
            preferences.edit { putBoolean("led_screen", value) }
            _isLEDScreenEnabled = value
        }

    /**
     * The UDP port the sync team socket binds.
     */
    var syncTeamPort: Int
        get() = _syncTeamPort
        set(value) {
            preferences.edit { putInt("sync_team_port", value) }
            _syncTeamPort = value
        }

    /**
     * Where the sync team sends its broadcasts, stored as host:port.
     */
    var syncTeamBroadcastAddress: InetSocketAddress
        get() = _syncTeamBroadcastAddress
        set(value) {
            // This writes the same host:port form that init parses, so the value round-trips.
            // hostString gives the name or literal address without a reverse lookup.
            preferences.edit { putString("sync_team_broadcast_address", "${value.hostString}:${value.port}") }
            _syncTeamBroadcastAddress = value
        }

    companion object {

        private var instance: Preferences? = null

        /**
         * Only the first call's context is used, and it is reduced to the application context;
         * later calls ignore their argument.
         */
        fun getInstance(context: Context): Preferences {
            if (instance == null)
                instance = Preferences(context.applicationContext)

            return instance!!
        }
    }
}

/**
 * Used only when server_url is seeded on an install whose preferences already hold other keys.
 */
private const val LEGACY_SERVER_URL = "http://app.player-service.example"

const val DEFAULT_SERVER_URL = "https://player-service.example"

/**
 * Returns null for a missing key, so a stored 0 is not confused with absence, e.g. a player_id of
 * 0 still reads as "0".
 */
internal fun SharedPreferences.getIntOrNull(key: String): Int? {
    return if (contains(key)) getInt(key, 0) else null
}

/**
 * True only when the file holds no key at all.
 */
internal fun SharedPreferences.isEmpty(): Boolean {
    return all.isEmpty()
}
