/*
 * Reads certificate bytes from the content URI in the launching intent, asks the user to confirm
 * in a dialog, then installs them as a trusted CA through the device policy manager. The bytes are
 * kept in the `certificate` field from onCreate until the dialog answers through
 * onConfirmCertInstallFragmentResult. That method installs only when the user confirms, and
 * finishes the activity either way. Read and install outcomes are reported with short toasts.
 */
package com.melnetix.androidplayer

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.melnetix.androidplayer.dialogs.ConfirmCertInstallFragment
import com.melnetix.androidplayer.dialogs.ConfirmCertInstallFragmentListener
import java.io.InputStream
import android.content.ComponentName
import android.content.Context

class CertInstaller : AppCompatActivity(), ConfirmCertInstallFragmentListener {
    private var certificate: ByteArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no intent data, or a failed read, certificate stays null and the activity finishes
        // at once.
        certificate = intent.data?.let { readCertFile(it) }
        if (certificate != null) {
            // A recreated activity gets its dialog back from the saved state.
            if (savedInstanceState == null) showConfirmCertInstallDialog()
        } else {
            finish()
        }
    }

    private fun readCertFile(url: Uri): ByteArray? {
        try {
            // A null stream is turned into an exception, so it shares the logged error, the toast
            // and the null return.
            return contentResolver.openInputStream(url)?.use(InputStream::readBytes) ?: throw Exception("Open failed")
        } catch (e: Exception) {
            AppLog.error("Cannot read certificate: $e")
            showToast(R.string.cert_installer_cannot_read_cert)
        }
        return null
    }

    private fun showConfirmCertInstallDialog() {
        ConfirmCertInstallFragment.newInstance()
                .show(supportFragmentManager, "confirm_cert_install_dialog")
    }

    override fun onConfirmCertInstallFragmentResult(confirmed: Boolean) {
        if (confirmed)
            // onCreate reads the file again after recreation, so certificate is set when a
            // restored dialog answers.
            certificate?.let { doInstall(it) }
        finish()
    }

    private fun doInstall(certificate: ByteArray) {
        AppLog.info("Installing CA certificate...")
        if (installCaCert(this, certificate)) {
            AppLog.info("CA certificate installed")
            showToast(R.string.cert_installer_cert_installed)
        } else {
            AppLog.info("CA certificate installation failed")
            showToast(R.string.cert_installer_cannot_install_cert)
        }
    }

    private fun showToast(@StringRes stringId: Int) {
        Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Installs the CA certificate (DER or PEM bytes) as trusted by the system, through the device
 * owner's device policy. Returns false if the system could not install it.
 */
fun installCaCert(context: Context, certificate: ByteArray): Boolean {
    // The AdminReceiver component is named as the admin that makes the install.
    return context.getDevicePolicyManager().installCaCert(ComponentName(context, AdminReceiver::class.java), certificate)
}
