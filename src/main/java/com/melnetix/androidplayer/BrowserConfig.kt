/*
 * Collects the browser's home page, startup, inactivity, toolbar, keyboard and allowed-URL
 * settings into one read-only data value.
 */
package com.melnetix.androidplayer

/**
 * Every parameter has a default, so BrowserConfig() gives no home page, no timeout and a TOP
 * toolbar.
 */
data class BrowserConfig(
    val homePage: BrowserPage? = null,
    val launchAtStartup: Boolean = false,
    val inactivityTimeout: Long? = null,
    val inactivityShowMessage: Boolean = false,
    val inactivityMessage: String? = null,
    val signageAfterTimeout: Boolean = false,
    val cleanSessionOnTimeout: Boolean = false,
    val activeInBackground: Boolean = false,
    val enableToolbar: Boolean = false,
    val toolbarPlacement: BrowserToolbarPlacement = BrowserToolbarPlacement.TOP,
    val showKeyboard: Boolean = false,
    val allowedUrls: List<String> = emptyList(),
)
