/*
 * Declares native functions that JNA binds by name when this interface is loaded as a Library.
 * Each takes a data string. Every Async call reports back through CallBack with an Int code and a
 * data string, while nvInit returns its Int directly.
 */
package com.melnetix.androidplayer

import com.sun.jna.Callback
import com.sun.jna.Library

/**
 * JNA interface for the native library's exported functions.
 */
interface NovaStarClient : Library {

    fun nvInit(sdkRootDir: String, data: String): Int

    fun nvSearchAppointIpAsync(data: String, callBack: CallBack)

    fun nvLoginAsync(data: String, callBack: CallBack)

    fun nvLogoutAsync(data: String, callBack: CallBack)

    fun nvGetScreenBrightnessAsync(data: String, callBack: CallBack)

    fun nvSetScreenBrightnessAsync(data: String, callBack: CallBack)

    fun nvGetScreenPowerStateAsync(data: String, callBack: CallBack)

    fun nvSetScreenPowerStateAsync(data: String, callBack: CallBack)

    /**
     * Callback type used by the async functions.
     */
    fun interface CallBack : Callback {
        // JNA may garbage-collect a callback object that nothing references, so keep the CallBack
        // reachable until the native side has called it.
        fun dataCallBack(code: Int, data: String)
    }
}
