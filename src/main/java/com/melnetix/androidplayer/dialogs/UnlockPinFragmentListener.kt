/*
 * Returns true to accept the PIN and close the dialog, false to show an error.
 */
package com.melnetix.androidplayer.dialogs

interface UnlockPinFragmentListener {
    fun onUnlockPinSubmitted(pin: String): Boolean
}
