/*
 * Explains why a permission is needed and, when the user picks the settings button, sends
 * RESULT_OK to the target fragment through onActivityResult. The message, position and total come
 * from the arguments Bundle built by newInstance. The title shows a counter only when more than
 * one permission is being requested in sequence.
 */
package com.melnetix.androidplayer.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.melnetix.androidplayer.R

class PermissionRequiredFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments must be present, which newInstance ensures; a key missing from the Bundle
        // reads as 0.
        val messageId =
            arguments!!.getInt(
                ARG_MESSAGE_ID
            )

        val current =
            arguments!!.getInt(
                ARG_CURRENT
            )

        val title =
            title(
                current,
                arguments!!.getInt(
                    ARG_TOTAL
                )
            )

        // Cancel has a null listener, so it only closes the dialog and sends nothing; the target
        // hears only about the settings choice.
        val dialog =
            AlertDialog.Builder(
                requireActivity()
            )
                .setTitle(title)
                .setMessage(
                    messageId
                )
                .setPositiveButton(
                    R.string.permission_required_settings
                ) { _, _ ->
                    sendResultOk()
                }
                .setNegativeButton(
                    R.string.permission_required_cancel,
                    null
                )
                .create()

        dialog.setOnShowListener {
            dialog.getButton(
                DialogInterface.BUTTON_POSITIVE
            )
                .requestFocus()
        }

        return dialog
    }

    /**
     * Picks the counted title only when total exceeds 1: current 2 with total 3 fills the count
     * resource with 2 and 3, while total 1, or 0 from a missing key, gives the plain title.
     */
    private fun title(
        current: Int,
        total: Int
    ): String =
        if (total > 1) {
            getString(
                R.string.permission_required_title_with_count,
                current,
                total
            )
        } else {
            getString(
                R.string.permission_required_title
            )
        }

    /**
     * Sends only RESULT_OK with no data Intent; nothing happens when no target fragment was set.
     */
    private fun sendResultOk() {
        targetFragment?.onActivityResult(
            targetRequestCode,
            Activity.RESULT_OK,
            null
        )
    }

    companion object {
        private const val ARG_MESSAGE_ID =
            "message_id"

        private const val ARG_CURRENT =
            "current"

        private const val ARG_TOTAL =
            "total"

        /**
         * Single-permission case, stored as 1 of 1, so the plain title is shown.
         */
        fun newInstance(
            @StringRes messageId: Int
        ): PermissionRequiredFragment {
            return newInstance(
                messageId,
                1,
                1
            )
        }

        fun newInstance(
            @StringRes messageId: Int,
            current: Int,
            total: Int
        ): PermissionRequiredFragment {
            // Values go into the fragment's arguments Bundle rather than fields, so they survive
            // the fragment being recreated.
            return PermissionRequiredFragment().apply {
                arguments =
                    Bundle().apply {
                        putInt(
                            ARG_MESSAGE_ID,
                            messageId
                        )
                        putInt(
                            ARG_CURRENT,
                            current
                        )
                        putInt(
                            ARG_TOTAL,
                            total
                        )
                    }
            }
        }
    }
}
