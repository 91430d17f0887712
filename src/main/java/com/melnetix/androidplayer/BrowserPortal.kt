/*
 * Browser page variant that carries only a path string.
 */
package com.melnetix.androidplayer

data class BrowserPortal(val path: String = "") : BrowserPage()
