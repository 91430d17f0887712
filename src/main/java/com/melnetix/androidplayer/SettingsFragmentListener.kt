/*
 * Callback for a click on a settings screen's up button.
 */
package com.melnetix.androidplayer

interface SettingsFragmentListener {
    fun onSettingsUpButtonClicked()
}
