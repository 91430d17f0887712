/*
 * Holds a NexmosphereDevice but exposes no methods to JavaScript.
 */
package com.melnetix.androidplayer

class JsNexmosphereDevice(
    private val nexmosphereDevice: NexmosphereDevice,
)
