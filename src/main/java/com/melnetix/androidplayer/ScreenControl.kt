/*
 * Defines the operations each screen protocol supports and picks the implementation for a given
 * protocol. Each call to getScreenControl builds a new control object.
 */
package com.melnetix.androidplayer

import android.content.Context
import okhttp3.OkHttpClient

interface ScreenControl {
    fun powerOn()
    fun powerOff()
    suspend fun status(): ScreenStatus
    suspend fun setBrightness(level: Int)
}

/**
 * params and brightness go only to the protocols whose constructors take them, so ANDROID uses
 * neither and LG uses only params.
 */
fun getScreenControl(
    context: Context,
    protocol: ScreenProtocol,
    params: String,
    brightness: Int,
    powerControl: PowerControl
): ScreenControl = when (protocol) {
    ScreenProtocol.ANDROID -> ScreenControlAndroid(powerControl = powerControl)
    ScreenProtocol.LG -> ScreenControlLG(params = params)
    ScreenProtocol.NOVASTAR -> ScreenControlNOVASTAR(context = context,
        params = params, brightness = brightness)
    ScreenProtocol.COLORLIGHT -> {
        // A new client with the custom SSL socket factory is built on every call for COLORLIGHT.
        val httpClient: OkHttpClient = OkHttpClient
            .Builder()
            .useCustomSslSocketFactory()
            .build()

        ScreenControlCOLORLIGHT(
            httpClient = httpClient,
            params = params,
            brightness = brightness
        )
    }
}

private fun retry(times: Int, action: () -> Boolean): Boolean {
    repeat(times) {
        if (action()) return true
    }
    return false
}

private fun <T> retry(times: Int, action: () -> T?): T? {
    repeat(times) {
        val result = action()
        if (result != null) return result
    }
    return null
}
