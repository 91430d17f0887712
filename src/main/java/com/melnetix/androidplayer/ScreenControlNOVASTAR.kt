/*
 * Controls a screen through a native controller library loaded with JNA, and implements
 * ScreenControl for power, brightness and status. Construction launches a coroutine that
 * initialises the library once per process, looks up the device serial from the IP and applies the
 * starting brightness. Each operation takes the same Mutex and runs login, one request and then
 * logout, because the serial, the password and the loggedIn flag are shared across those steps.
 * Every native call is asynchronous: its callback resumes a suspended coroutine, and a two-second
 * timeout turns a silent device into a fallback value.
 */
package com.melnetix.androidplayer

import android.content.Context
import com.sun.jna.Native
import kotlin.coroutines.resume
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject

class ScreenControlNOVASTAR(private val context: Context, private val params: String, private val brightness: Int) : ScreenControl {
    /**
     * JNA binds the native library by name to the NovaStarClient interface, and this throws at
     * construction if the library cannot be found.
     */
    private val client = Native.load("viplexcore", NovaStarClient::class.java)
    /**
     * Work launched here runs on the main dispatcher, so init, powerOn and powerOff return before
     * their device calls finish.
     */
    private val mainScope = MainScope()
    /**
     * Filled in by init, and then embedded in every later request to address the device.
     */
    private var sn = ""
    /**
     * Only the login and logout callbacks change this flag, and each operation checks it right
     * after login to decide whether to send its request.
     */
    private var loggedIn = false
    private var password = "123456"

    private val mutex = Mutex() // Mutex to make the control thread safe

    companion object {
        private const val TIMEOUT_DURATION = 2000L
        // Belongs to the companion, so all instances share it and the library is initialised once
        // per process even with several screens, guarded by sdkInitializerLock.
        private var sdkInitialized = false
        private val sdkInitializerLock = Object()

        private fun initiateNovaStarSDK(client: NovaStarClient, context: Context) {
            synchronized(sdkInitializerLock) {
                if (!sdkInitialized) {
                    AppLog.info("initializing NovaStarSDK")
                    val logDir = context.getExternalFilesDir("novastarsdk")!!.absolutePath
                    val json = "{\"company\":\"NovaStar\",\"phone\":\"029-68216000\",\"email\":\"hr@novastar.tech\"}"
                    // Runs before any other client call, which is why init calls it ahead of
                    // getScreenSN.
                    client.nvInit(logDir, json)
                    // Set only after nvInit returns, so if nvInit throws, the flag stays false and
                    // the next instance tries again.
                    sdkInitialized = true
                    AppLog.info("initialized NovaStarSDK")
                }
            }
        }
    }

    init {
        mainScope.launch {
            mutex.withLock {
                // The params are "ip" or "ip:password". With no second field the default password
                // is kept; the password may hold colons itself.
                val parts = params.split(":", limit = 2)
                val ip = parts[0]
                password = parts.getOrNull(1) ?: "123456"
                initiateNovaStarSDK(client, context)
                // Needs the library initialised and the password parsed, because every later call
                // depends on the serial found here.
                sn = getScreenSN(ip)
                // Calls the unlocked variant because the mutex is already held here, and Mutex is
                // not reentrant, so calling setBrightness would suspend forever.
                setBrightnessNotLocked(brightness)
            }
        }
    }

    override fun powerOn() {
        mainScope.launch {
            mutex.withLock {
                login()
                if (loggedIn) {
                    performPowerAction("OPEN")
                    // Logout only follows a successful login, so a failed login leaves nothing to
                    // close.
                    logout()
                }
            }
        }
    }

    override fun powerOff() {
        mainScope.launch {
            mutex.withLock {
                login()
                if (loggedIn) {
                    performPowerAction("CLOSE")
                    logout()
                }
            }
        }
    }

    override suspend fun status(): ScreenStatus {
        // These defaults are returned unchanged when login fails, matching the fallbacks in
        // getPower and getBrightness.
        var power = ScreenPower.UNKNOWN
        var brightnessValue = 100
        mutex.withLock {
            login()
            if (loggedIn) {
                power = getPower()
                brightnessValue = getBrightness()
                logout()
            }
        }
        // Reports the raw params string, which includes any password given after the colon.
        return ScreenStatus(ScreenProtocol.NOVASTAR, params, power, brightness = brightnessValue)
    }

    override suspend fun setBrightness(level: Int) {
        mutex.withLock {
            setBrightnessNotLocked(level)
        }
    }

    /**
     * Precondition: the caller already holds mutex. Both setBrightness and init call it from
     * inside withLock.
     */
    private suspend fun setBrightnessNotLocked(brightness: Int) {
        login()
        if (!loggedIn) return
        performBrightnessAction(brightness)
        logout()
    }

    private suspend fun getScreenSN(ip: String): String {
        // On timeout withTimeoutOrNull yields null, which the elvis operator below turns into an
        // empty serial.
        return withTimeoutOrNull(TIMEOUT_DURATION) {
            try {
                AppLog.info("Getting Novastar Device SN")
                val json = "{\"ip\":\"$ip\"}"

                // The native callback resumes the coroutine exactly once, on success or failure,
                // so the suspension ends when the callback fires, or at the timeout when the
                // device does not answer.
                suspendCancellableCoroutine { continuation ->
                    client.nvSearchAppointIpAsync(json) { _, info ->
                        val value = extractResultValue("sn", info)
                        // A blank value comes from extractResultValue when the reply lacks "sn" or
                        // is not JSON.
                        if (value.isNotBlank()) {
                            AppLog.info("Novastar device SN is: $value")
                        } else {
                            AppLog.error("Failed to obtain Novastar device SN: $info")
                        }
                        // Resumes even with a blank value, so the caller cannot tell a failed
                        // lookup from a timeout.
                        continuation.resume(value)
                    }
                }
            } catch (e: Exception) {
                AppLog.error("Error getting Novastar device SN: ${e.message}")
                ""
            }
        } ?: ""
    }

    private suspend fun performPowerAction(action: String) {
        withTimeoutOrNull(TIMEOUT_DURATION) {
            try {
                AppLog.info("Setting Novastar Device $sn power to $action")
                // For action "CLOSE" this produces {"sn":"<serial>","taskInfo":{"state":"CLOSE"}}.
                val json = "{\"sn\":\"$sn\",\"taskInfo\":{\"state\":\"$action\"}}"
                suspendCancellableCoroutine { continuation ->
                    client.nvSetScreenPowerStateAsync(json) { code, _ ->
                        if (code == 0) AppLog.info("Novastar Device $sn power set to $action")
                        else AppLog.error("Novastar Device $sn failed to set power to $action")
                        // Resumes whatever the result code is, so a refused power change is only
                        // logged and the caller sees no error.
                        continuation.resume(Unit)
                    }
                }
            } catch (e: Exception) {
                AppLog.error("Error performing power action: ${e.message}")
            }
        }
    }

    private suspend fun performBrightnessAction(brightness: Int) {
        withTimeoutOrNull(TIMEOUT_DURATION) {
            try {
                AppLog.info("Setting Novastar Device $sn brightness to $brightness%")
                // The integer gets ".0" appended, so level 60 is sent as "ratio":60.0.
                val json = "{\"sn\":\"$sn\",\"screenBrightnessInfo\":{\"ratio\":${brightness}.0}}"
                suspendCancellableCoroutine { continuation ->
                    client.nvSetScreenBrightnessAsync(json) { code, _ ->
                        if (code == 0) AppLog.info("Novastar Device $sn brightness set to $brightness%")
                        else AppLog.error("Novastar Device $sn failed to set brightness to $brightness%")
                        continuation.resume(Unit)
                    }
                }
            } catch (e: Exception) {
                AppLog.error("Error performing brightness action: ${e.message}")
            }
        }
    }

    private suspend fun getPower(): ScreenPower {
        return withTimeoutOrNull(TIMEOUT_DURATION) {
            try {
                AppLog.info("Getting Novastar device $sn power")
                val json = "{\"sn\":\"$sn\"}"
                suspendCancellableCoroutine { continuation ->
                    client.nvGetScreenPowerStateAsync(json) { _, info ->
                        val value = extractResultValue("state", info)
                        if (value.isNotBlank()) {
                            AppLog.info("Novastar device $sn power is: $value")
                            // Only the exact strings "OPEN" and "CLOSE" map to ON and OFF, and any
                            // other state reads as UNKNOWN.
                            continuation.resume(
                                when (value) {
                                    "OPEN" -> ScreenPower.ON
                                    "CLOSE" -> ScreenPower.OFF
                                    else -> ScreenPower.UNKNOWN
                                }
                            )
                        } else {
                            AppLog.error("Failed Getting Novastar device $sn power: $info")
                            continuation.resume(ScreenPower.UNKNOWN)
                        }
                    }
                }
            } catch (e: Exception) {
                AppLog.error("Error getting screen power state: ${e.message}")
                ScreenPower.UNKNOWN
            }
        } ?: ScreenPower.UNKNOWN
    }

    private suspend fun getBrightness(): Int {
        return withTimeoutOrNull(TIMEOUT_DURATION) {
            try {
                AppLog.info("Getting Novastar device $sn brightness")
                val json = "{\"sn\":\"$sn\"}"
                suspendCancellableCoroutine { continuation ->
                    client.nvGetScreenBrightnessAsync(json) { _, info ->
                        val value = extractResultValue("ratio", info)
                        if (value.isNotBlank()) {
                            // The ratio comes back as a decimal string, and toInt truncates it, so
                            // "75.9" becomes 75.
                            val valueInt = value.toDouble().toInt()
                            AppLog.info("Novastar device $sn brightness is: $valueInt")
                            continuation.resume(valueInt)
                        } else {
                            AppLog.error("Failed Getting Novastar device $sn brightness: $info")
                            // A blank or unparsable reply reports full brightness, the same value
                            // status uses when login fails.
                            continuation.resume(100)
                        }
                    }
                }
            } catch (e: Exception) {
                AppLog.error("Error getting screen brightness: ${e.message}")
                100
            }
        } ?: 100
    }

    private suspend fun login() {
        AppLog.info("Logging in into $sn")
        withTimeoutOrNull(TIMEOUT_DURATION) {
            try {
                // The request always uses the fixed username admin, together with the password
                // parsed from params.
                val json = "{\"sn\":\"$sn\",\"username\":\"admin\",\"rememberPwd\":1,\"password\":\"$password\",\"loginType\":0}"
                suspendCancellableCoroutine { continuation ->
                    client.nvLoginAsync(json) { _, info ->
                        if (extractResultValue("logined", info) == "true") {
                            loggedIn = true
                            AppLog.info("Login into $sn Succeeded")
                        } else {
                            // A failed logout may have left the flag set.
                            loggedIn = false
                            AppLog.error("Login into $sn Failed")
                        }
                        // Resumes in both branches, so the caller always checks loggedIn instead
                        // of getting a result value.
                        continuation.resume(Unit)
                    }
                }
            } catch (e: Exception) {
                AppLog.error("Error during login: ${e.message}")
            }
        }
    }

    private suspend fun logout() {
        AppLog.info("Logging out of $sn")
        withTimeoutOrNull(TIMEOUT_DURATION) {
            try {
                val json = "{\"sn\":\"$sn\",\"username\":\"admin\",\"rememberPwd\":1,\"password\":\"$password\",\"loginType\":0}"
                suspendCancellableCoroutine { continuation ->
                    client.nvLogoutAsync(json) { _, info ->
                        if (info.lowercase() == "disconnectsuccess") {
                            AppLog.info("Logout from $sn Succeeded")
                            loggedIn = false
                        } else {
                            // The flag stays true here, and the next login's callback sets it
                            // again either way.
                            AppLog.error("Logout from $sn Failed")
                        }
                        continuation.resume(Unit)
                    }
                }
            } catch (e: Exception) {
                AppLog.error("Error during logout: ${e.message}")
            }
        }
    }

    /**
     * Returns an empty string when the reply is not valid JSON or lacks the attribute, and callers
     * treat a blank result as failure.
     */
    private fun extractResultValue(attribute: String, jsonString: String): String {
        return try {
            val jsonObject = JSONObject(jsonString)
            jsonObject.getString(attribute)
        } catch (e: JSONException) {
            AppLog.error("Error extracting $attribute from JSON: $jsonString with message: ${e.message}")
            ""
        }
    }
}
