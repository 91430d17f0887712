/*
 * Bridge object that page JavaScript in a WebView uses to advance the Player, get a colour LED
 * wrapper and open Nexmosphere sensors by model name and port. Light, magnet and I/O sensors
 * report boolean readings back by evaluating global page functions, one per sensor kind. Presence
 * sensors are built with no callback. Every sensor handed out is recorded, so the owner's call to
 * close() can close them all together.
 */
package com.melnetix.androidplayer

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.Locale

class JsPlayer(
    private val webView: WebView,
) {
    private val player: Player = Player.getInstance(webView.context)
    /**
     * Filled only by getSensor. close() closes each entry but does not empty the list.
     */
    private val openedNexmosphereDevices = mutableListOf<NexmosphereDevice>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val lightSensorCallback: NexmosphereLightSensor.LightSensorCallback =
        object : NexmosphereLightSensor.LightSensorCallback {
            override fun onLightSensorValue(value: Boolean) {
                // The boolean is written as a literal, so a true reading runs
                // "onLightSensorValue(true);" in the page.
                webView.evaluateJavascript("onLightSensorValue($value);", null)
            }
        }

    private val magnetSensorCallback: NexmosphereMagnetSensor.MagnetSensorCallback =
        object : NexmosphereMagnetSensor.MagnetSensorCallback {
            override fun onMagnetSensorValue(value: Boolean) {
                webView.evaluateJavascript("onMagnetSensorValue($value);", null)
            }
        }

    private val ioSensorCallback: NexmosphereIOSensor.IOSensorCallback =
        object : NexmosphereIOSensor.IOSensorCallback {
            override fun onIOSensorValue(value: Boolean) {
                webView.evaluateJavascript("onIOSensorValue($value);", null)
            }
        }

    @JavascriptInterface
    fun next() {
        // WebView runs JavascriptInterface methods off the main thread, so the call is posted to
        // the main looper before advancing the player.
        mainHandler.post {
            player.next()
        }
    }

    @JavascriptInterface
    fun getColorLed(): JsColorLed? {
        // When no LED is found, JavaScript receives null rather than a wrapper.
        val colorLed = detectColorLed()
        if (colorLed != null) {
            return JsColorLed(colorLed)
        }
        return null
    }

    @JavascriptInterface
    fun getSensor(
        sensorModel: String,
        portName: String,
    ): NexmosphereDevice? {
        // Only recognised models yield a device, and only those are recorded for close().
        val nexmosphereDevice = detectSensor(sensorModel, portName)
        if (nexmosphereDevice != null) {
            openedNexmosphereDevices.add(nexmosphereDevice)
        }
        return nexmosphereDevice
    }

    fun close() {
        openedNexmosphereDevices.forEach { dev ->
            dev.close()
        }
    }

    private fun detectSensor(
        sensorModel: String,
        portName: String,
    ): NexmosphereDevice? {
        // Resolves in two steps, from string to NexmosphereSensorModel and then to a device. A
        // null model from parseModel falls to the else branch. Both XDW-I models share the single
        // I/O callback, so the page cannot tell their readings apart by function name.
        return when (parseModel(sensorModel)) {
            NexmosphereSensorModel.XLCWX36 -> NexmosphereMagnetSensor(portName, magnetSensorCallback)
            NexmosphereSensorModel.XY11x -> NexmospherePresenceSensor(NexmosphereSensorModel.XY11x, portName)
            NexmosphereSensorModel.XY14x -> NexmospherePresenceSensor(NexmosphereSensorModel.XY14x, portName)
            NexmosphereSensorModel.XY17x -> NexmospherePresenceSensor(NexmosphereSensorModel.XY17x, portName)
            NexmosphereSensorModel.XY240 -> NexmospherePresenceSensor(NexmosphereSensorModel.XY240, portName)
            NexmosphereSensorModel.XY241 -> NexmospherePresenceSensor(NexmosphereSensorModel.XY241, portName)
            NexmosphereSensorModel.XZL20 -> NexmosphereLightSensor(portName, lightSensorCallback)
            NexmosphereSensorModel.XDWI5x -> NexmosphereIOSensor(portName, ioSensorCallback)
            NexmosphereSensorModel.XDWI3x -> NexmosphereIOSensor(portName, ioSensorCallback)
            else -> null
        }
    }

    private fun parseModel(sensorModel: String): NexmosphereSensorModel? =
        when (sensorModel.lowercase(Locale.ROOT)) {
            "xlcw-x36" -> NexmosphereSensorModel.XLCWX36
            "xy-116" -> NexmosphereSensorModel.XY11x
            "xy-146" -> NexmosphereSensorModel.XY14x
            "xy-176" -> NexmosphereSensorModel.XY17x
            "xy-240" -> NexmosphereSensorModel.XY240
            "xy-241" -> NexmosphereSensorModel.XY241
            "xz-l20" -> NexmosphereSensorModel.XZL20
            "xdw-i36" -> NexmosphereSensorModel.XDWI3x
            "xdw-i56" -> NexmosphereSensorModel.XDWI5x
            else -> null
        }
}
