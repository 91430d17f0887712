/*
 * Builds the settings sidebar screen, binds each row to a value held by the shared Player, and
 * turns row clicks into toggles or multi-step permission flows. onCreate fetches the Player,
 * onCreateView finds the views, registers LiveData observers that keep switches and text in sync,
 * and sets click handlers that call Player setters. When a setting needs an Android permission, a
 * dialog is shown with this fragment as its target, the dialog or a system settings screen reports
 * back through onActivityResult, and that method re-checks the permission before enabling the
 * setting. The host activity is told about the up button only if it implements
 * SettingsFragmentListener.
 */
package com.melnetix.androidplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melnetix.androidplayer.dialogs.AppLauncherFragment
import com.melnetix.androidplayer.dialogs.PermissionRequiredFragment
import com.melnetix.androidplayer.dialogs.ServerUrlFragment

class SettingsFragment : Fragment() {
    companion object {
        /**
         * Request codes for dialogs and system screens; onActivityResult tells the flows apart
         * only by these values, so each must stay distinct from every other code here.
         */
        private const val REQUEST_SERVER_URL = 1
        private const val REQUEST_PERMISSION_REQUIRED_FOR_AUTO_RESTART_DIALOG = 2
        private const val REQUEST_PERMISSION_REQUIRED_FOR_AUTO_UPDATE_DIALOG = 6
        private const val REQUEST_PERMISSION_REQUIRED_FOR_REMOTE_ACCESS_DIALOG = 8
        private const val REQUEST_PERMISSION_REQUIRED_FOR_APP_UPDATE_DIALOG = 4
        private const val REQUEST_MANAGE_OVERLAY_PERMISSION = 3
        private const val REQUEST_MANAGE_UNKNOWN_APP_SOURCES = 5
        private const val REQUEST_ACCESSIBILITY_SETTINGS_FOR_AUTO_UPDATE = 7
        private const val REQUEST_ACCESSIBILITY_SETTINGS_FOR_REMOTE_ACCESS = 9
    }

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach so the
     * fragment stops holding the activity; while null, the up button does nothing.
     */
    private var listener: SettingsFragmentListener? = null

    private lateinit var player: Player

    private lateinit var upButton: View

    private lateinit var serverUrlItem: View
    private lateinit var serverUrlField: TextView
    private lateinit var appVersionField: TextView

    private lateinit var autoRestartItem: View
    private lateinit var autoRestartSwitch: Switch

    private lateinit var autoUpdateItem: View
    private lateinit var autoUpdateSwitch: Switch

    private lateinit var screenCaptureItem: View
    private lateinit var screenCaptureSwitch: Switch

    private lateinit var remoteAccessItem: View
    private lateinit var remoteAccessSwitch: Switch

    private lateinit var webContentDebuggingItem: View
    private lateinit var webContentDebuggingSwitch: Switch

    private lateinit var ledScreenItem: View
    private lateinit var ledScreenSwitch: Switch

    private lateinit var launchAppItem: View

    private lateinit var systemSettingsItem: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fetched here because the Fragment lifecycle runs onCreate before onCreateView, where
        // every observer and click handler uses player.
        player = Player.getInstance(requireContext())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = if (context is SettingsFragmentListener) context else null

    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        upButton = view.findViewById(R.id.sidebar_up_button)
        // Safe-call on listener, so a host without the interface simply ignores the click.
        upButton.setOnClickListener { listener?.onSettingsUpButtonClicked() }

        serverUrlItem = view.findViewById(R.id.sidebar_server_url_item)
        serverUrlField = view.findViewById(R.id.sidebar_server_url_field)
        appVersionField = view.findViewById(R.id.sidebar_app_version_field)
        autoRestartItem = view.findViewById(R.id.sidebar_auto_restart_item)
        autoRestartSwitch = view.findViewById(R.id.sidebar_auto_restart_switch)
        autoUpdateItem = view.findViewById(R.id.sidebar_auto_update_item)
        autoUpdateSwitch = view.findViewById(R.id.sidebar_auto_update_switch)
        screenCaptureItem = view.findViewById(R.id.sidebar_screen_capture_item)
        screenCaptureSwitch = view.findViewById(R.id.sidebar_screen_capture_switch)
        remoteAccessItem = view.findViewById(R.id.sidebar_remote_access_item)
        remoteAccessSwitch = view.findViewById(R.id.sidebar_remote_access_switch)
        webContentDebuggingItem = view.findViewById(R.id.sidebar_web_content_debugging_item)
        webContentDebuggingSwitch = view.findViewById(R.id.sidebar_web_content_debugging_switch)
        ledScreenItem = view.findViewById(R.id.sidebar_is_led_screen_item)
        ledScreenSwitch = view.findViewById(R.id.sidebar_is_led_screen_switch)
        launchAppItem = view.findViewById(R.id.sidebar_launch_app_item)
        systemSettingsItem = view.findViewById(R.id.sidebar_system_settings_item)

        serverUrlItem.setOnClickListener { showServerUrlDialog() }
        // Remote-control shortcut: key 0 or play/pause on the focused row steps through the
        // built-in server URL presets without opening the dialog.
        serverUrlItem.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_0 || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                player.setServerUrl(cycleServerUrlPresets(player.serverUrl.value))
                true
            } else false
        }
        player.serverUrl.observe(viewLifecycleOwner) { url -> serverUrlField.text = url.replace("^(http|https)://".toRegex(), "") }
        appVersionField.text = "1.19.4"

        // The auto-restart row is shown only when canLockKiosk is false; the launch-app row below
        // uses the opposite condition.
        autoRestartItem.visibility = if (canLockKiosk(requireContext())) View.GONE else View.VISIBLE
        player.isAutoRestartEnabled.observe(viewLifecycleOwner) { enabled -> autoRestartSwitch.isChecked = enabled }
        autoRestartItem.setOnClickListener {
            // A null LiveData value counts as disabled, so the first click tries to enable.
            val wasAutoRestartEnabled = player.isAutoRestartEnabled.value == true
            // Turning the setting off never needs a permission; turning it on does, and without it
            // the explanation dialog starts the overlay-permission flow.
            if (wasAutoRestartEnabled || hasPermissionForAutoRestart()) player.setAutoRestartEnabled(!wasAutoRestartEnabled)
            else showPermissionRequiredForAutoRestartDialog()
        }

        autoUpdateItem.visibility = View.GONE
        // Auto-update is hidden, so its handlers are never registered
        if (false) {
            player.isAutoUpdateEnabled.observe(viewLifecycleOwner) { enabled ->
                autoUpdateSwitch.isChecked = enabled
            }
            autoUpdateItem.setOnClickListener {
                val enable = player.isAutoUpdateEnabled.value != true
                if (enable && !hasPermissionForAppUpdate(requireContext())) {
                    showPermissionRequiredForAppUpdateDialog(1, if (isAccessibilityServiceEnabled(requireContext())) 1 else 2)
                } else if (enable && !isAccessibilityServiceEnabled(requireContext())) {
                    showPermissionRequiredForAutoUpdateDialog(1, 1)
                } else {
                    player.setAutoUpdateEnabled(enable)
                }
            }
        }

        // Shown only while screen capture still lacks permission; with no activity attached,
        // isScreenCapturePermissionNeeded returns false and the row is hidden.
        screenCaptureItem.visibility = if (isScreenCapturePermissionNeeded()) View.VISIBLE else View.GONE
        player.isScreenCaptureAllowed.observe(viewLifecycleOwner) { allowed ->
            screenCaptureSwitch.isChecked = allowed
        }
        screenCaptureItem.setOnClickListener {
            val wasScreenCaptureAllowed = player.isScreenCaptureAllowed.value == true
            // Toggles directly with no permission step, treating a null value as not allowed.
            player.setScreenCaptureAllowed(!wasScreenCaptureAllowed)
        }

        remoteAccessItem.visibility = View.GONE
        // Remote access is hidden, so its handlers are never registered
        if (false) {
            player.isRemoteAccessEnabled.observe(viewLifecycleOwner) { enabled ->
                remoteAccessSwitch.isChecked = enabled
            }
            remoteAccessItem.setOnClickListener {
                val wasEnabled = player.isRemoteAccessEnabled.value == true
                if (!wasEnabled && !isAccessibilityServiceEnabled(requireContext())) showPermissionRequiredForRemoteAccessDialog()
                else player.setRemoteAccessEnabled(!wasEnabled)
            }
        }

        player.isWebContentDebuggingEnabled.observe(viewLifecycleOwner) { enabled ->
            webContentDebuggingSwitch.isChecked = enabled
        }
        webContentDebuggingItem.setOnClickListener {
            val wasEnabled = player.isWebContentDebuggingEnabled.value == true
            // Same toggle pattern as the LED row below: read the current LiveData value, null
            // meaning off, and write its negation.
            player.setWebContentDebuggingEnabled(!wasEnabled)
        }

        player.isLEDScreenEnabled.observe(viewLifecycleOwner) { enabled -> ledScreenSwitch.isChecked = enabled }
        ledScreenItem.setOnClickListener {
            val wasEnabled = player.isLEDScreenEnabled.value == true
            player.setLEDScreenEnabled(!wasEnabled)
        }

        launchAppItem.visibility = if (canLockKiosk(requireContext())) View.VISIBLE else View.GONE
        launchAppItem.setOnClickListener {
            showAppLauncherDialog()
        }

        // Visible only when kiosk locking is possible and some activity can handle
        // ACTION_SETTINGS, so the click below does not start an intent nothing can resolve.
        systemSettingsItem.visibility = if (!canLockKiosk(requireContext()) || !canShowSettings()) View.GONE else View.VISIBLE
        systemSettingsItem.setOnClickListener {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // A missing extra becomes "", and a blank or whitespace-only entry falls back to
            // DEFAULT_SERVER_URL, so the player never stores an empty URL from this dialog.
            REQUEST_SERVER_URL -> {
                if (resultCode == Activity.RESULT_OK) {
                    val serverUrl = data?.getStringExtra("com.melnetix.androidplayer.server_url") ?: ""
                    player.setServerUrl(if (serverUrl.isBlank()) DEFAULT_SERVER_URL else serverUrl)
                }
            }
            REQUEST_PERMISSION_REQUIRED_FOR_AUTO_RESTART_DIALOG -> {
                // The dialog's OK leads on to the system overlay-permission screen, whose reply
                // arrives under REQUEST_MANAGE_OVERLAY_PERMISSION.
                if (resultCode == Activity.RESULT_OK) askPermissionForAutoRestart()
            }
            REQUEST_MANAGE_OVERLAY_PERMISSION -> {
                // The result code is ignored here; enabling depends only on re-checking the
                // overlay permission after the user leaves the settings screen.
                if (hasPermissionForAutoRestart()) player.setAutoRestartEnabled(true)
            }
            REQUEST_PERMISSION_REQUIRED_FOR_APP_UPDATE_DIALOG -> {
                if (resultCode == Activity.RESULT_OK) askPermissionForAppUpdate()
            }
            REQUEST_MANAGE_UNKNOWN_APP_SOURCES -> {
                // Second stage of the auto-update flow: once install permission is held,
                // auto-update is enabled right away if the accessibility service is on, or the
                // user is shown step 2 of 2 for it.
                if (hasPermissionForAppUpdate(requireContext())) {
                    if (isAccessibilityServiceEnabled(requireContext())) player.setAutoUpdateEnabled(true)
                    else showPermissionRequiredForAutoUpdateDialog(2, 2)
                }
            }
            REQUEST_PERMISSION_REQUIRED_FOR_AUTO_UPDATE_DIALOG -> {
                // Both accessibility branches enable their setting only if
                // isAccessibilityServiceEnabled is true after the user returns, regardless of
                // resultCode.
                if (resultCode == Activity.RESULT_OK) showAccessibilitySettings(REQUEST_ACCESSIBILITY_SETTINGS_FOR_AUTO_UPDATE)
            }
            REQUEST_ACCESSIBILITY_SETTINGS_FOR_AUTO_UPDATE -> {
                if (isAccessibilityServiceEnabled(requireContext())) player.setAutoUpdateEnabled(true)
            }
            REQUEST_PERMISSION_REQUIRED_FOR_REMOTE_ACCESS_DIALOG -> {
                if (resultCode == Activity.RESULT_OK) showAccessibilitySettings(REQUEST_ACCESSIBILITY_SETTINGS_FOR_REMOTE_ACCESS)
            }
            REQUEST_ACCESSIBILITY_SETTINGS_FOR_REMOTE_ACCESS -> {
                if (isAccessibilityServiceEnabled(requireContext())) player.setRemoteAccessEnabled(true)
            }
        }
    }

    private fun showServerUrlDialog() {
        // Each dialog helper applies R.style.AppTheme to the host activity before showing, and
        // registers this fragment as target so the result comes back to onActivityResult with the
        // matching request code.
        requireActivity().setTheme(R.style.AppTheme)
        ServerUrlFragment.newInstance(player.serverUrl.value ?: "")
                .apply { setTargetFragment(this@SettingsFragment, REQUEST_SERVER_URL) }
                .show(requireFragmentManager(), "server_url_dialog")
    }

    private fun showPermissionRequiredForAutoRestartDialog() {
        requireActivity().setTheme(R.style.AppTheme)
        PermissionRequiredFragment.newInstance(R.string.permission_required_for_auto_restart_message)
                .apply { setTargetFragment(this@SettingsFragment, REQUEST_PERMISSION_REQUIRED_FOR_AUTO_RESTART_DIALOG) }
                .show(requireFragmentManager(), "permission_required_dialog")
    }

    private fun hasPermissionForAutoRestart(): Boolean {
        // Below Android Q no extra permission is required, so this is always true there; on Q and
        // later it depends on the draw-over-other-apps permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context)
    }

    private fun askPermissionForAutoRestart() {
        // Opens the per-app overlay settings page addressed by a "package:" URI built from this
        // app's package name; below Android M nothing is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val uri = Uri.Builder()
                    .scheme("package")
                    .opaquePart(requireContext().packageName)
                    .build()
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri)
            startActivityForResult(intent, REQUEST_MANAGE_OVERLAY_PERMISSION)
        }
    }

    private fun showPermissionRequiredForAppUpdateDialog(currentStep: Int, totalSteps: Int) {
        requireActivity().setTheme(R.style.AppTheme)
        // The wording differs because from Android O the install permission is granted per app,
        // while earlier versions use a device-wide security setting.
        val message = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) R.string.permission_required_for_app_update_message_before_api26
                      else R.string.permission_required_for_app_update_message_after_api26
        PermissionRequiredFragment.newInstance(message, currentStep, totalSteps)
                .apply { setTargetFragment(this@SettingsFragment, REQUEST_PERMISSION_REQUIRED_FOR_APP_UPDATE_DIALOG) }
                .show(requireFragmentManager(), "permission_required_dialog")
    }

    private fun askPermissionForAppUpdate() {
        // Both branches report back under the same request code, so onActivityResult handles the
        // return alike whichever screen was opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
            startActivityForResult(intent, REQUEST_MANAGE_UNKNOWN_APP_SOURCES)
        } else {
            val uri = Uri.Builder()
                    .scheme("package")
                    .opaquePart(requireContext().packageName)
                    .build()
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
            startActivityForResult(intent, REQUEST_MANAGE_UNKNOWN_APP_SOURCES)
        }
    }

    private fun showPermissionRequiredForAutoUpdateDialog(currentStep: Int, totalSteps: Int) {
        requireActivity().setTheme(R.style.AppTheme)
        // Uses the detailed message when the device has no usable accessibility settings screen,
        // presumably so the user is told how to get there another way.
        val message = if (canShowAccessibilitySettings()) R.string.permission_required_for_auto_update_message
                      else R.string.permission_required_for_auto_update_message_detailed
        PermissionRequiredFragment.newInstance(message, currentStep, totalSteps)
                .apply { setTargetFragment(this@SettingsFragment, REQUEST_PERMISSION_REQUIRED_FOR_AUTO_UPDATE_DIALOG) }
                .show(requireFragmentManager(), "permission_required_dialog")
    }

    private fun isScreenCapturePermissionNeeded(): Boolean {
        // Builds a ScreenCapture for the current activity just to ask whether permission is
        // already held; a missing activity yields false.
        return activity?.let { !ScreenCapture(it).hasPermission() } ?: false
    }

    private fun showPermissionRequiredForRemoteAccessDialog() {
        requireActivity().setTheme(R.style.AppTheme)
        val message = if (canShowAccessibilitySettings()) R.string.permission_required_for_remote_access_message
                      else R.string.permission_required_for_remote_access_message_detailed
        // Unlike the other permission dialogs, this one is created without step numbers.
        PermissionRequiredFragment.newInstance(message)
                .apply { setTargetFragment(this@SettingsFragment, REQUEST_PERMISSION_REQUIRED_FOR_REMOTE_ACCESS_DIALOG) }
                .show(requireFragmentManager(), "permission_required_dialog")
    }

    private fun canShowAccessibilitySettings(): Boolean {
        // Example: a resolved class name ending in "$SettingsStub" gives true == false, so false;
        // if no activity resolves, the chain yields null, null == false is false, and the result
        // is again false. Only a real, non-stub handler returns true.
        return Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).resolveActivity(requireContext().packageManager)?.className?.endsWith("\$SettingsStub") == false
    }

    private fun showAccessibilitySettings(requestCode: Int) {
    }

    private fun canShowSettings(): Boolean {
        // resolveActivity returns null when no installed activity handles the general settings
        // intent.
        return Intent(Settings.ACTION_SETTINGS).resolveActivity(requireContext().packageManager) != null
    }

    private fun showAppLauncherDialog() {
        requireActivity().setTheme(R.style.AppTheme)
        // Shown without a target fragment, so this dialog sends no result to onActivityResult.
        AppLauncherFragment.newInstance().show(requireFragmentManager(), "app_launcher")
    }
}

/**
 * Order matters: cycleServerUrlPresets moves through the list in this order and wraps from the
 * last entry back to the first.
 */
private val serverUrlPresets = listOf(
    "https://display.example",
    "http://app.display.example",
    "https://test.display.example"
)

// Returns the preset after the current URL, or the first preset if the URL is not a preset.
internal fun cycleServerUrlPresets(currentUrl: String?) : String {
    // indexOf compares with equals, so a null or non-matching URL gives -1.
    val index = serverUrlPresets.indexOf(currentUrl)

    if (index < 0) {
        return serverUrlPresets.first()
    }

    // Wraps with modulo: with three presets, index 2 gives (2 + 1) % 3 = 0, back to the first
    // preset.
    return serverUrlPresets[(index + 1) % serverUrlPresets.size]
}
