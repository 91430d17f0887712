/*
 * Shows the sidebar menu: a player id label and action entries whose visibility follows the shared
 * Player state. Four entries only forward clicks to the hosting activity through
 * SidebarMenuFragmentListener, while the update entry runs a multi-step flow inside this fragment.
 * That flow checks the install permission, shows an explanatory dialog if it is missing, opens
 * system settings, re-checks, launches the update intent held by Player, and finally shows a
 * progress dialog. Each step starts another screen for a result, and onActivityResult uses the
 * companion request codes to pick the next step.
 */
package com.melnetix.androidplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.melnetix.androidplayer.dialogs.PermissionRequiredFragment
import com.melnetix.androidplayer.dialogs.UpdatingAppFragment

@Suppress("DEPRECATION")
class SidebarMenuFragment : Fragment() {

    /**
     * Request codes that route each returning result in onActivityResult to the next step of the
     * update flow; they must stay distinct.
     */
    companion object {
        private const val REQUEST_PERMISSION_REQUIRED_FOR_APP_UPDATE_DIALOG = 1
        private const val REQUEST_MANAGE_UNKNOWN_APP_SOURCES = 2
        private const val REQUEST_UPDATE_APP_USER_ACTION = 3
    }

    /**
     * Set in onCreate, which runs before onViewCreated, so the observers there can use it.
     */
    private lateinit var player: Player

    private var listener: SidebarMenuFragmentListener? = null

    private lateinit var playerIdLabel: TextView
    private lateinit var playerSetupAction: View
    private lateinit var logsAction: View
    private lateinit var settingsAction: View
    private lateinit var lockAction: View
    private lateinit var updateAppAction: View


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = Player.getInstance(requireContext())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A safe cast, so a host that does not implement the listener gets null and the four
        // forwarded clicks are silently dropped.
        listener = context as? SidebarMenuFragmentListener
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment holds no reference to the activity after detaching.
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sidebar_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        playerIdLabel = view.findViewById(R.id.sidebar_player_id_label)
        playerSetupAction = view.findViewById(R.id.sidebar_player_setup_action)
        logsAction = view.findViewById(R.id.sidebar_logs_action)
        settingsAction = view.findViewById(R.id.sidebar_settings_action)
        lockAction = view.findViewById(R.id.sidebar_lock_action)
        updateAppAction = view.findViewById(R.id.sidebar_update_app_action)

        // Bound to the view lifecycle so updates stop when the view is destroyed; a null id leaves
        // the previous label text in place.
        player.playerId.observe(viewLifecycleOwner, { playerId ->
            if (playerId != null) playerIdLabel.text = getString(R.string.sidebar_player_id, playerId)
        })

        // Decided once when the view is created, unlike the update entry, which is observed and
        // can appear or disappear later.
        lockAction.visibility = if (canLockKiosk(requireActivity())) VISIBLE else GONE
        player.updateAppUserAction.observe(viewLifecycleOwner) { userAction ->
            updateAppAction.visibility = if (userAction != null) VISIBLE else GONE
        }

        playerSetupAction.setOnClickListener {
            listener?.onSidebarMenuPlayerSetupAction()
        }
        logsAction.setOnClickListener {
            listener?.onSidebarMenuLogsAction()
        }
        settingsAction.setOnClickListener {
            listener?.onSidebarMenuSettingsAction()
        }
        lockAction.setOnClickListener {
            listener?.onSidebarMenuLockAction()
        }
        updateAppAction.setOnClickListener {
            onUpdateAppAction()
        }
    }

    /**
     * Receives results from the permission dialog, which targets this fragment, and from the
     * settings and update screens; the request code selects which step continues.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_PERMISSION_REQUIRED_FOR_APP_UPDATE_DIALOG -> {
                // Only a positive answer in the dialog opens settings; any other result ends the
                // flow.
                if (resultCode == Activity.RESULT_OK) askPermissionForAppUpdate()
            }
            REQUEST_MANAGE_UNKNOWN_APP_SOURCES -> {
                // The result code is ignored and the permission is queried again, so returning
                // without granting it ends the flow quietly.
                if (hasPermissionForAppUpdate(requireContext())) startUpdateAppUserAction()
            }
            REQUEST_UPDATE_APP_USER_ACTION -> {
                // If the update action became null while the update screen was open, nothing is
                // accepted and no dialog appears.
                player.updateAppUserAction.value?.let { userAction ->
                    userAction.onAccept()
                    showUpdatingAppDialog()
                }
            }
        }
    }

    /**
     * Entry point of the update flow: it goes straight to the update intent when the permission
     * already exists and otherwise explains the permission first.
     */
    private fun onUpdateAppAction() {
        if (hasPermissionForAppUpdate(requireContext())) startUpdateAppUserAction()
        else showPermissionRequiredForAppUpdateDialog()
    }

    // target: REQUEST_PERMISSION_REQUIRED_FOR_APP_UPDATE_DIALOG
    private fun showPermissionRequiredForAppUpdateDialog() {
        requireActivity().setTheme(R.style.AppTheme)
        // Before API 26, installing from unknown sources is a global security setting; from API 26
        // on it is a per-app permission, so the message and the settings screen differ.
        val message = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            R.string.permission_required_for_app_update_message_before_api26
        }
        else {
            R.string.permission_required_for_app_update_message_after_api26
        }
        PermissionRequiredFragment.newInstance(message)
            .apply { setTargetFragment(this@SidebarMenuFragment, REQUEST_PERMISSION_REQUIRED_FOR_APP_UPDATE_DIALOG) }
            .show(requireFragmentManager(), "permission_required_dialog")
    }

    private fun askPermissionForAppUpdate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(Settings.ACTION_SECURITY_SETTINGS), REQUEST_MANAGE_UNKNOWN_APP_SOURCES)
        }
        else {
            // Builds a URI of the form package:<this app's package name> so the settings screen
            // opens for this app only.
            val uri = Uri.Builder()
                .scheme("package")
                .opaquePart(requireContext().packageName)
                .build()
            startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri), REQUEST_MANAGE_UNKNOWN_APP_SOURCES)
        }
    }

    // target: REQUEST_UPDATE_APP_USER_ACTION
    private fun startUpdateAppUserAction() {
        // Does nothing when there is no update action or it carries no intent.
        player.updateAppUserAction.value?.intent?.also {
            startActivityForResult(it, REQUEST_UPDATE_APP_USER_ACTION)
        }
    }

    private fun showUpdatingAppDialog() {
        requireActivity().setTheme(R.style.AppTheme)
        UpdatingAppFragment.newInstance().show(requireFragmentManager(), "app_update_progress_dialog")
    }

    /**
     * Views are lateinit, so calling this before onViewCreated throws; the when covers every enum
     * value, so adding one forces a new branch here.
     */
    fun focusAction(action: SidebarMenuAction) {
        when (action) {
            SidebarMenuAction.PLAYER_SETUP -> playerSetupAction.requestFocus()
            SidebarMenuAction.LOGS -> logsAction.requestFocus()
            SidebarMenuAction.SETTINGS -> settingsAction.requestFocus()
            SidebarMenuAction.LOCK -> lockAction.requestFocus()
            SidebarMenuAction.UPDATE_APP -> updateAppAction.requestFocus()
        }
    }

}
