/*
 * Lets the host activity receive the certificate-install confirmation choice.
 */
package com.melnetix.androidplayer.dialogs

interface ConfirmCertInstallFragmentListener {
    fun onConfirmCertInstallFragmentResult(confirmed: Boolean)
}
