package com.melnetix.androidplayer

// The device setup operations read from the setup config file.
internal data class SetupConfig(
    val provision: Boolean,
    val timezone: String?,
    val uninstallPackages: List<String>,
    val installApkFiles: List<String>,
    val teamViewer: SetupTeamViewerConfig?,
    val serverUrl: String?,
    val playerId: String?,
    val autoUpdateEnabled: Boolean,
    val screenCaptureEnabled: Boolean
)
