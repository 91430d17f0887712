/*
 * Shows a non-cancelable alert whose message is a string resource chosen by the caller, and
 * reports the user's Retry or Cancel choice to the hosting activity. newInstance stores the
 * message id in the arguments bundle, onCreateDialog reads it back, and each button passes a
 * boolean through sendResult.
 */
package com.melnetix.androidplayer.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.melnetix.androidplayer.R

class SetupErrorFragment : DialogFragment() {

    companion object {
        private const val ARG_MESSAGE_ID = "message_id"

        fun newInstance(messageId: Int): SetupErrorFragment {
            val fragment = SetupErrorFragment()
            val args = Bundle()
            args.putInt(ARG_MESSAGE_ID, messageId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turning off cancel blocks back press and outside taps, so the dialog closes only through
        // one of its two buttons.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Relies on the fragment having been built with newInstance, since arguments is asserted
        // non-null.
        val messageId = arguments!!.getInt(ARG_MESSAGE_ID)

        val dialog = AlertDialog.Builder(requireActivity())
                .setTitle(R.string.setup_error_title)
                .setMessage(messageId)
                .setPositiveButton(R.string.setup_error_retry) { _, _ -> sendResult(true) }
                .setNegativeButton(R.string.setup_error_cancel) { _, _ -> sendResult(false) }
                .create()

        // Focus the 'Retry' button by default
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus() }

        return dialog
    }

    /**
     * If the activity does not implement the listener, the choice is dropped and nothing else
     * happens.
     */
    private fun sendResult(retry: Boolean) {
        (activity as? SetupErrorFragmentListener)?.onSetupErrorFragmentResult(retry)
    }
}
