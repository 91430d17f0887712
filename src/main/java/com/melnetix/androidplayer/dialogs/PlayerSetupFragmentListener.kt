/*
 * Implemented by the hosting activity to receive the confirmed player ID.
 */
package com.melnetix.androidplayer.dialogs

interface PlayerSetupFragmentListener {
    fun onPlayerSetupFragmentResult(playerId: String)
}
