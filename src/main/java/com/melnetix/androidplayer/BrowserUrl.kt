/*
 * Browser page variant that holds a single URL as text.
 */
package com.melnetix.androidplayer

data class BrowserUrl(val url: String) : BrowserPage()
