/*
 * Two positions where the browser configuration may place its toolbar.
 */
package com.melnetix.androidplayer

enum class BrowserToolbarPlacement { TOP, BOTTOM }
