/*
 * Sends display commands to a device HTTP API on port 8989 under /api/ and reads its status back.
 * buildRequest assembles each call, and every suspend method runs the blocking OkHttp call on the
 * IO dispatcher. Commands (wakeup, sleep, reboot, brightness) send small JSON bodies, while
 * queries parse a JSON reply. No method throws to its caller: any failure, including a non-2xx
 * status raised as HttpException, is caught and logged, and methods that return a value fall back
 * to a default.
 */
package com.melnetix.androidplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.math.ceil

/**
 * host is placed directly into the URL, and the port is fixed.
 */
class ColorLightClient(internal val client: OkHttpClient, private val host: String = "localhost") {

    /**
     * Shared media type for every JSON body the command methods send.
     */
    internal val jsonContentType = "application/json; charset=utf-8".toMediaType()
    /**
     * method must be GET, PUT, POST or DELETE; any other string throws IllegalArgumentException,
     * which each caller's catch block logs.
     */
    internal fun buildRequest(
        url: String,
        body: RequestBody? = null,
        mediaType: MediaType? = null,
        method: String
    ): Request {
        return Request.Builder()
            .url("http://$host:8989/api/$url")
            .addHeader("Content-Type", mediaType.toString())
            .apply {
                when (method) {
                    "GET" -> get()
                    "PUT" -> body?.let { put(it) }
                    "POST" -> body?.let { post(it) }
                    "DELETE" -> delete()
                    else -> throw IllegalArgumentException("Unsupported HTTP method: $method")
                }
            }
            .build()
    }

    suspend fun turnOnOffScreen(on: Boolean): Unit = withContext(Dispatchers.IO) {
        try {
            // Only the command string differs: wakeup for true, sleep for false.
            val requestBody = if(on) "{\"command\":\"wakeup\"}".toRequestBody(jsonContentType) else "{\"command\":\"sleep\"}".toRequestBody(jsonContentType)

            val request = buildRequest(
                url = "action",
                body = requestBody,
                mediaType = jsonContentType,
                method = "POST"
            )

            // Nothing is read from the reply, so it is closed at once; its status stays readable.
            val response = client.newCall(request).execute()
            response.close()
            // A non-2xx status is thrown only so the catch below logs it; the caller sees no
            // difference.
            if(!response.isSuccessful) {
                throw HttpException(response)
            }
        }
        catch (e: Exception) {
            AppLog.error("Exception occurred while turning ${if(on) "ON" else "OFF"} screen: $e")
        }
    }

    suspend fun screenStatus(): Int = withContext(Dispatchers.IO) {
        // 100 is returned when the request fails, the status is not 2xx, the body is missing or
        // powerstatus is absent.
        var status = 100
        try {
            val request = buildRequest(
                url = "powerstatus.json",
                method = "GET"
            )

            val response = client.newCall(request).execute()
            if(!response.isSuccessful) {
                response.close()
                throw HttpException(response)
            }

            // A body that is not valid JSON throws here and is caught below.
            val json = response.body?.string()?.let(::JSONObject)

            if (json != null) {
                status = json.getInt("powerstatus")
            }
        }
        catch (e: Exception) {
            AppLog.error("Exception occurred while getting screen status: $e")
        }

        return@withContext status
    }

    suspend fun rebootDevice(): Boolean = withContext(Dispatchers.IO) {
        // Becomes true only after a 2xx reply; any exception before that leaves it false.
        var success = false
        try {
            val requestBody = """{"command":"reboot"}""".toRequestBody(jsonContentType)
            val request = buildRequest(
                url = "action",
                body = requestBody,
                mediaType = jsonContentType,
                method = "POST"
            )

            val response = client.newCall(request).execute()
            response.close()
            if(!response.isSuccessful) {
                throw HttpException(response)
            }
            success = true
        }
        catch (e: Exception) {
            AppLog.error("Exception occurred while rebooting device: $e")
        }
        return@withContext success
    }

    suspend fun setBrightness(level: Int): Unit = withContext(Dispatchers.IO) {
        try {
            // The device expects brightness on a 0..255 scale
            val deviceBrightness = ceil((level.toDouble() / 100) * 255).toInt()

            // level is read as a percent and rounded up: 50 gives ceil(127.5) = 128, 1 gives
            // ceil(2.55) = 3, and 100 gives 255.
            val requestBody = """{"brightness":$deviceBrightness}""".toRequestBody(jsonContentType)

            val request = buildRequest(
                url = "brightness",
                body = requestBody,
                mediaType = jsonContentType,
                method = "PUT"
            )

            val response = client.newCall(request).execute()
            response.close()
            if(!response.isSuccessful) {
                throw HttpException(response)
            }
        }
        catch (e: Exception) {
            AppLog.error("Exception occurred while setting brightness: $e")
        }
    }

    suspend fun getBrightness(): Int = withContext(Dispatchers.IO) {
        // On a non-2xx status or an exception, such as a missing brightness key, 100 is returned
        // unscaled.
        var brightness = 100
        try {
            val request = buildRequest(
                url = "brightnessandcolortemp.json",
                method = "GET"
            )

            val response = client.newCall(request).execute()

            if(!response.isSuccessful) {
                response.close()
                return@withContext  brightness
            }

            val json = response.body?.string()?.let(::JSONObject)

            brightness = json?.getInt("brightness") ?: 100
            // Converts the device's 0..255 value to a percent, rounding up: 255 gives 100 and 128
            // gives ceil(50.2) = 51.
            brightness = ceil((brightness.toDouble() / 255) * 100).toInt()
        } catch (e: Exception) {
            AppLog.error("Exception occurred while getting brightness: $e")
        }
        return@withContext brightness
    }
}
