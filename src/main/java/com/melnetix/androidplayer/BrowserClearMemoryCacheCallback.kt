package com.melnetix.androidplayer

/**
 * Callback for clearing the browser memory cache
 */
object BrowserClearMemoryCacheCallback : () -> Unit {
    /**
     * Left empty so the browser can call it without any effect on the player.
     */
    override fun invoke() {
        //Nothing done here.
    }
}
