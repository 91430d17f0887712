package com.melnetix.androidplayer

/**
 * Callback for Browser Triggers
 */
object BrowserTriggerCallback : (BrowserPage) -> Unit {
    /**
     * The target page is ignored, so triggers from the browser do nothing here.
     */
    override fun invoke(targetBrowserPage: BrowserPage) {
        //Nothing done here.
    }
}
