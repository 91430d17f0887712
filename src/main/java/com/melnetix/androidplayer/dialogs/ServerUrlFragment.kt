/*
 * Shows a dialog for editing a server URL and reports the result to its target fragment through
 * onActivityResult. The field's trimmed text is kept in serverUrl, and the OK button, the
 * keyboard's done action and Enter all check it with validate before reporting RESULT_OK; input
 * that fails shows an error and keeps the dialog open. The negative button and cancelling report
 * RESULT_CANCELED.
 */
package com.melnetix.androidplayer.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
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
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class ServerUrlFragment : DialogFragment() {

    companion object {
        private const val ARG_DEFAULT_SERVER_URL = "default_server_url"

        const val EXTRA_SERVER_URL = "com.melnetix.androidplayer.server_url"

        fun newInstance(defaultServerUrl: String): DialogFragment {
            val fragment = ServerUrlFragment()

            val args = Bundle()
            args.putString(ARG_DEFAULT_SERVER_URL, defaultServerUrl)
            fragment.arguments = args

            return fragment
        }
    }

    private var serverUrl: String = ""

    private lateinit var dialog: AlertDialog

    private lateinit var serverUrlLayout: TextInputLayout

    private lateinit var serverUrlField: TextInputEditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val defaultServerUrl = arguments!!.getString(ARG_DEFAULT_SERVER_URL, "")

        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_server_url, null)
        serverUrlLayout = view.findViewById(R.id.server_url_layout)
        serverUrlField = view.findViewById(R.id.server_url_field)

        // The positive button gets no listener here because its click handler is replaced in the
        // show listener, where a failed check can keep the dialog open instead of closing it.
        dialog = AlertDialog.Builder(requireActivity()).setTitle(R.string.server_url_title).setView(view).setPositiveButton(R.string.dialog_ok, null).setNegativeButton(R.string.dialog_cancel) { _, _ -> sendResult(false) }.create()

        serverUrl = defaultServerUrl
        serverUrlField.setText(defaultServerUrl)

        serverUrlField.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Trimmed, so leading or trailing spaces never reach validation or the result.
                serverUrl = s.toString().trim()

                // The error is cleared only here, once the text parses; only validate sets it.
                if (isValidServerUrl(serverUrl)) {
                    serverUrlLayout.isErrorEnabled = false
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        serverUrlField.setOnEditorActionListener { _, actionId, event ->
            val actionIdIsDone = actionId == EditorInfo.IME_ACTION_DONE
            val keyDownIsEnter = event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER && ((event.flags and KeyEvent.FLAG_EDITOR_ACTION) == 0)

            if (actionIdIsDone || keyDownIsEnter) {
                // Returning false on a failed check leaves the key event unconsumed and the dialog
                // open with its error shown.
                return@setOnEditorActionListener if (validate()) {
                    sendResult(true)
                    dialog.dismiss()

                    true
                } else {
                    false
                }
            }

            return@setOnEditorActionListener false
        }

        dialog.setOnShowListener {
            serverUrlField.requestFocus()

            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

            // Replacing the click listener after show stops the button's default auto-dismiss, so
            // dismiss is called only after validate passes.
            positiveButton.setOnClickListener {
                if (validate()) {
                    sendResult(true)
                    dialog.dismiss()
                }
            }
        }

        serverUrlField.onFocusChangeListener = View.OnFocusChangeListener { viewComponent, hasFocus ->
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

    private fun validate(): Boolean {
        val serverUrl = serverUrl

        // An empty URL passes, so the dialog can confirm an empty value; only non-empty text that
        // fails to parse sets the error.
        if (serverUrl.isNotEmpty() && !isValidServerUrl(serverUrl)) {
            serverUrlLayout.error = getString(R.string.server_url_invalid_input)

            return false
        }

        return true
    }

    private fun isValidServerUrl(serverUrl: String): Boolean {
        val parsed = serverUrl.toHttpUrlOrNull()

        return parsed != null
    }

    private fun sendResult(ok: Boolean) {
        val resultIntent = if (ok) Intent().apply {
            putExtra(EXTRA_SERVER_URL, serverUrl)
        }
        else null

        // The target receives RESULT_OK with the URL under EXTRA_SERVER_URL, or RESULT_CANCELED
        // with no intent; if no target fragment is set, nothing is delivered.
        val resultCode = if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED

        targetFragment?.onActivityResult(targetRequestCode, resultCode, resultIntent)
    }

    private fun showKeyboard(view: View) {
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        inputMethodManager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
