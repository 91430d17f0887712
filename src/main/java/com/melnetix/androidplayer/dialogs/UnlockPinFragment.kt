/*
 * Collects a PIN in a dialog and asks the hosting activity to check it, keeping the dialog open
 * with an error message when the PIN is rejected. A text watcher copies the field into pin, clears
 * any error and enables Unlock only while pin is non-empty. The Unlock button and the keyboard's
 * done or Enter key both go through submit, which dismisses the dialog only on acceptance. The
 * show listener replaces the button's default click so that a wrong PIN does not close the dialog.
 */
package com.melnetix.androidplayer.dialogs

import android.app.Dialog
import android.content.Context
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
import com.google.android.material.textfield.TextInputLayout
import com.melnetix.androidplayer.R

class UnlockPinFragment : DialogFragment() {

    private lateinit var dialog: AlertDialog
    private lateinit var pinLayout: TextInputLayout
    private lateinit var pinField: TextInputEditText
    private var pin = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = requireActivity().layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_unlock_pin, null)

        pinLayout = view.findViewById(R.id.pin_layout)
        pinField = view.findViewById(R.id.pin_field)

        // The buttons get null listeners here because an AlertDialog button listener set on the
        // builder dismisses the dialog after every click, even for a wrong PIN.
        dialog = AlertDialog.Builder(requireActivity())
                .setTitle(R.string.unlock_pin_title)
                .setView(view)
                .setPositiveButton(R.string.unlock_pin_unlock, null)
                .setNegativeButton(R.string.unlock_pin_cancel, null)
                .create()

        dialog.setCanceledOnTouchOutside(false)

        pinField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                pin = s.toString()
                pinLayout.isErrorEnabled = false
                updatePositiveButton()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        pinField.setOnEditorActionListener { _, actionId, event ->
            val isEnterAction = actionId == EditorInfo.IME_ACTION_DONE
            // A hardware Enter counts only on key down and only when it is not flagged as an
            // editor action, so the same press is not handled twice alongside IME_ACTION_DONE.
            val isEnterKeyDown = event != null && event.action == KeyEvent.ACTION_DOWN
                    && event.keyCode == KeyEvent.KEYCODE_ENTER && event.flags and KeyEvent.FLAG_EDITOR_ACTION == 0

            if (pin.isNotEmpty() && (isEnterAction || isEnterKeyDown)) {
                if (submit()) {
                    dialog.dismiss()
                }
                // The event is consumed even when the PIN is rejected, so the action has no
                // further default handling.
                true
            } else {
                false
            }
        }

        dialog.setOnShowListener {
            // Runs once at show so that Unlock starts disabled while the field is still empty.
            updatePositiveButton()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                setOnClickListener {
                    if (submit()) dialog.dismiss()
                }
            }
            pinField.requestFocus()
        }

        pinField.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Posting defers the keyboard request until the focus change has been applied.
                v.post {
                    showKeyboard(v)
                }
            }
        }

        return dialog
    }

    private fun updatePositiveButton() {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = pin.isNotEmpty()
    }

    private fun showKeyboard(view: View) {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun submit(): Boolean {
        val listener = activity as? UnlockPinFragmentListener
        // Without a listening activity, any PIN counts as accepted.
        val accepted = listener?.onUnlockPinSubmitted(pin) ?: true

        if (!accepted) {
            pinLayout.error = getString(R.string.unlock_pin_incorrect_pin)
            // Selecting the rejected PIN lets the next keystroke replace it.
            pinField.selectAll()
        }

        return accepted
    }

    companion object {

        fun newInstance(): UnlockPinFragment {
            return UnlockPinFragment()
        }
    }
}
