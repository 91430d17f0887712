package com.melnetix.androidplayer

/**
 * Errors that abort setup; any other step failure is only logged.
 */
enum class SetupError {
    // Failed to read a config file for device setup from a removable USB drive.
    CANNOT_READ_CONFIG_FILE,

    // Failed to provision the device during device setup.
    CANNOT_PROVISION_DEVICE
}
