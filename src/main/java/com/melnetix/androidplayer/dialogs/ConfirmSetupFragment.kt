/*
 * Asks the user whether to continue setup and reports the answer to the host activity through
 * ConfirmSetupFragmentListener: true from the continue button, false when the dialog is cancelled.
 */
package com.melnetix.androidplayer.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.melnetix.androidplayer.R

class ConfirmSetupFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // There is no negative button, so the only way to decline is cancelling, for example with
        // back.
        val dialog =
            AlertDialog.Builder(requireActivity())
                .setTitle(R.string.confirm_setup_title)
                .setMessage(R.string.confirm_setup_message)
                .setPositiveButton(R.string.confirm_setup_continue) { _, _ ->
                    sendResult(
                        true
                    )
                }
                .create()

        dialog.setOnShowListener {
            dialog.getButton(
                DialogInterface.BUTTON_POSITIVE
            )
                .requestFocus()
        }

        dialog.setCanceledOnTouchOutside(
            false
        )

        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        sendResult(false)
    }

    /**
     * The answer is dropped silently if the host activity does not implement the listener.
     */
    private fun sendResult(confirmed: Boolean) {
        (activity as? ConfirmSetupFragmentListener)?.onConfirmSetupFragmentResult(
            confirmed
        )
    }

    companion object {
        fun newInstance(): ConfirmSetupFragment {
            return ConfirmSetupFragment()
        }
    }
}
