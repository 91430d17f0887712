/*
 * Asks the user to confirm a certificate install and reports true or false to the host activity
 * through ConfirmCertInstallFragmentListener. The OK button, the cancel button and cancelling the
 * dialog all go through sendResult.
 */
package com.melnetix.androidplayer.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.melnetix.androidplayer.R

class ConfirmCertInstallFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog =
            AlertDialog
                .Builder(requireActivity())
                .setTitle(R.string.confirm_cert_install_title)
                .setMessage(R.string.confirm_cert_install_message)
                .setPositiveButton(R.string.confirm_cert_install_ok) { _, _ ->
                    sendResult(
                        true
                    )
                }
                .setNegativeButton(R.string.confirm_cert_install_cancel) { _, _ ->
                    sendResult(
                        false
                    )
                }
                .create()

        // getButton is called after the dialog is shown, once its buttons exist, so the positive
        // button gets initial focus.
        dialog.setOnShowListener {
            dialog.getButton(
                DialogInterface.BUTTON_POSITIVE
            )
                .requestFocus()
        }

        // Outside taps do not close the dialog, so only back or a programmatic cancel reaches
        // onCancel.
        dialog.setCanceledOnTouchOutside(
            false
        )

        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        sendResult(false)
    }

    /**
     * The result goes out only if the host activity implements the listener; otherwise it is
     * dropped without error.
     */
    private fun sendResult(confirmed: Boolean) {
        (activity as? ConfirmCertInstallFragmentListener)?.onConfirmCertInstallFragmentResult(
            confirmed
        )
    }

    companion object {
        fun newInstance(): ConfirmCertInstallFragment {
            return ConfirmCertInstallFragment()
        }
    }
}
