package com.melnetix.androidplayer

/**
 * Notified by MyPackageReplacedReceiver when an app update has replaced the package.
 */
interface PackageReplacedObserver {
    /**
     * Runs on the main thread from onReceive; an observer may remove itself here.
     */
    fun onPackageReplaced()
}
