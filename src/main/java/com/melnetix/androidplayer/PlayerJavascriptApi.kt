/*
 * Exposes a new JsPlayer to page scripts under a fixed name and returns it.
 */
package com.melnetix.androidplayer

import android.webkit.WebView

fun WebView.enablePlayerJavascriptApi (): JsPlayer {
    val jsPlayer = JsPlayer(this)
    addJavascriptInterface(jsPlayer, "__igotchaAndroid")
    return jsPlayer
}
