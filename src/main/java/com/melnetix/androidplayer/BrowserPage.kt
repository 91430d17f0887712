package com.melnetix.androidplayer

/**
 * Content that the browser can display.
 */
sealed class BrowserPage
