/*
 * Shows a dialog asking for a player ID and hands the chosen ID to the hosting activity through
 * PlayerSetupFragmentListener. The ID starts as a random lowercase UUID, is replaced by any
 * default from the arguments, and then follows the text field as it is edited. The positive button
 * and the keyboard's done or Enter action all confirm through sendResult, while the negative
 * button and cancelling deliver nothing.
 */
package com.melnetix.androidplayer.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.melnetix.androidplayer.R
import java.util.UUID

class PlayerSetupFragment : DialogFragment() {

    companion object {
        private const val ARG_DEFAULT_PLAYER_ID = "default_player_id"

        /**
         * Stores the default in the arguments so it survives the fragment being recreated; a null
         * default is stored too and reads back as null, which leaves the random ID in place.
         */
        fun newInstance(defaultPlayerId: String?): DialogFragment {
            val fragment = PlayerSetupFragment()

            val args = Bundle()
            args.putSerializable(ARG_DEFAULT_PLAYER_ID, defaultPlayerId)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Holds the ID to report; it is kept apart from the field text because the field may show only
     * part of it.
     */
    private var playerId: String? = UUID.randomUUID().toString().lowercase()

    private lateinit var dialog: AlertDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val defaultPlayerId = requireArguments().getSerializable(ARG_DEFAULT_PLAYER_ID) as String?

        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_player_setup, null)
        val playerIdField = view.findViewById<TextInputEditText>(R.id.player_id_field)

        dialog = AlertDialog.Builder(requireActivity()).setTitle(R.string.player_setup_title).setView(view).setPositiveButton(R.string.player_setup_launch) { _, _ -> sendResult(true) }.setNegativeButton(R.string.player_setup_cancel) { _, _ -> sendResult(false) }.create()

        if (defaultPlayerId != null) {
            playerId = defaultPlayerId
            // Only the text before the first dash is shown, e.g. default "ab12-cd34" shows "ab12"
            // while playerId keeps the full value; this runs before the watcher is attached, so it
            // does not overwrite playerId.
            playerIdField.setText(defaultPlayerId.split("-")[0])
        }

        playerIdField.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Clearing the field does not leave an empty ID: a fresh random UUID is used
                // instead.
                playerId = s.toString().ifEmpty { UUID.randomUUID().toString().lowercase() }

                updatePositiveButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        playerIdField.setOnEditorActionListener { _, actionId, event ->
            val actionIdIsDone = playerId != null && actionId == EditorInfo.IME_ACTION_DONE
            // A hardware Enter key-down counts only when it is not flagged as an editor action, so
            // one press is not handled both here and as IME_ACTION_DONE.
            val keyDownIsEnter = event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER && ((event.flags and KeyEvent.FLAG_EDITOR_ACTION) == 0)

            if (actionIdIsDone || keyDownIsEnter) {
                sendResult(true)
                dialog.dismiss()

                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        // Dialog buttons exist only once the dialog is shown, so the button state is set here
        // rather than right after create().
        dialog.setOnShowListener {
            updatePositiveButton()

            playerIdField.requestFocus()
        }

        playerIdField.onFocusChangeListener = View.OnFocusChangeListener { viewComponent, hasFocus ->
            if (hasFocus) {
                // Posted so the keyboard is requested once the view is ready
                viewComponent.post {
                    showKeyboard(viewComponent)
                }
            }
        }

        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        sendResult(false)
    }

    private fun updatePositiveButton() {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
            isEnabled = playerId != null
        }
    }

    private fun sendResult(ok: Boolean) {
        val listener = activity as? PlayerSetupFragmentListener

        val playerIdValue = if (ok) {
            playerId
        } else {
            null
        }

        if (playerIdValue != null) {
            listener?.onPlayerSetupFragmentResult(playerIdValue)
        }
    }

    private fun showKeyboard(view: View) {
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        inputMethodManager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
