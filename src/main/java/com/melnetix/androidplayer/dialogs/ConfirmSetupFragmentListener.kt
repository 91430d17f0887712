/*
 * Lets the host activity receive the user's setup confirmation answer.
 */
package com.melnetix.androidplayer.dialogs

interface ConfirmSetupFragmentListener {
    fun onConfirmSetupFragmentResult(confirmed: Boolean)
}
