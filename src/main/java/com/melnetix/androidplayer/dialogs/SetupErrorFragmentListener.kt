/*
 * Callback the host activity implements; retry is true for Retry and false for Cancel.
 */
package com.melnetix.androidplayer.dialogs

interface SetupErrorFragmentListener {
    fun onSetupErrorFragmentResult(retry: Boolean)
}
