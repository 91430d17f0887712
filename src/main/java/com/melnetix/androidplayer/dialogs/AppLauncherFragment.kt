/*
 * Shows a dialog listing the launcher activities the PackageManager reports and starts the app the
 * user taps. getAppList builds a sorted AppInfo list, AppListAdapter renders it, and the adapter's
 * click callback calls launchApp and then dismisses the dialog.
 */
package com.melnetix.androidplayer.dialogs

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.melnetix.androidplayer.R

class AppLauncherFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The inflated view is cast directly, so the layout's root must itself be a RecyclerView;
        // no parent is passed because AlertDialog receives it through setView.
        val recyclerView =
            requireActivity()
                .layoutInflater
                .inflate(
                    R.layout.dialog_app_launcher,
                    null
                ) as RecyclerView

        val pm = requireContext().packageManager

        val apps =
            getAppList(pm)

        val adapter =
            AppListAdapter(apps)

        recyclerView.adapter = adapter

        // launchApp calls requireContext, which throws once the fragment is detached, so it runs
        // before dismiss.
        adapter.onItemClicked = {
            launchApp(it.packageName)
            dismiss()
        }

        return AlertDialog.Builder(requireActivity())
            .setTitle(getString(R.string.launch_app_title))
            .setView(recyclerView).create()
    }

    private fun launchApp(
        packageName: String
    ) {
        startActivity(
            requireContext()
                .packageManager
                .getLaunchIntentForPackage(packageName)
        )
    }

    companion object {
        fun newInstance(): AppLauncherFragment {
            return AppLauncherFragment()
        }
    }
}

internal fun getAppList(
    pm: PackageManager
): List<AppInfo> {
    // ACTION_MAIN with CATEGORY_LAUNCHER matches the activities a home screen shows as app icons.
    val mainIntent = Intent(Intent.ACTION_MAIN)
        .apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

    val resolveInfos =
        pm.queryIntentActivities(mainIntent, 0)

    // Each resolved activity becomes one entry, so a package with two launcher activities appears
    // twice. sortedBy uses case-sensitive String ordering: "apple" and "Zoo" come out as Zoo,
    // apple.
    return resolveInfos.map {
        AppInfo(
            it.activityInfo.packageName,
            it.loadIcon(pm),
            it.loadLabel(pm)
                .toString()
        )
    }.sortedBy { it.label }
}
