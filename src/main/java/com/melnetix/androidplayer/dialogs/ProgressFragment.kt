/*
 * Shows a non-cancellable dialog with a single message taken from a string resource ID passed as a
 * fragment argument; the caller must dismiss it.
 */
package com.melnetix.androidplayer.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.melnetix.androidplayer.R

class ProgressFragment : DialogFragment() {

    companion object {
        private const val ARG_MESSAGE_ID = "message_id"

        fun newInstance(messageId: Int): ProgressFragment {
            val fragment = ProgressFragment()

            val args = Bundle()
            args.putInt(ARG_MESSAGE_ID, messageId)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and touches outside the dialog do not close it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val messageId = arguments!!.getInt(ARG_MESSAGE_ID)

        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_progress, null)
        // setText with an Int resolves the ID as a string resource rather than showing the number.
        view.findViewById<TextView>(R.id.message).setText(messageId)

        return AlertDialog.Builder(requireActivity()).setView(view).create()
    }
}
