package com.melnetix.androidplayer.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.melnetix.androidplayer.R

class UpdatingAppFragment : DialogFragment() {

    companion object {

        fun newInstance(): UpdatingAppFragment {
            return UpdatingAppFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Cancelable false blocks back press; only the Close button dismisses it. The fragment's
        // own flag is the one a dialog fragment applies to its dialog.
        isCancelable = false
        return AlertDialog.Builder(requireActivity())
                .setTitle(R.string.updating_app_title)
                .setMessage(R.string.updating_app_message)
                .setNegativeButton(R.string.updating_app_close, null)
                .setCancelable(false)
                .create()
    }
}
