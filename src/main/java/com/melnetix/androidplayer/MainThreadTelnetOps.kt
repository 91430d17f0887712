/*
 * Wraps another TelnetOps and forwards each of its operations, including the suspending
 * screenStatuses, through mainThread, so callers can use it from any thread while the wrapped
 * instance does the work on the main thread.
 */
package com.melnetix.androidplayer

/**
 * A [TelnetOps] implementation which executes its operations on the main thread.
 */
internal class MainThreadTelnetOps(
    private val ops: TelnetOps,
) : TelnetOps {

    override fun screenOn() = mainThread { ops.screenOn() }

    override fun screenOff() = mainThread { ops.screenOff() }

    override suspend fun screenStatuses() = mainThread { ops.screenStatuses() }

    override fun setVolume(volume: Int) = mainThread { ops.setVolume(volume) }

    override fun lockKiosk() = mainThread { ops.lockKiosk() }

    override fun unlockKiosk() = mainThread { ops.unlockKiosk() }

    override fun kioskLockStatus() = mainThread { ops.kioskLockStatus() }

    override fun provokeCrash() = mainThread { ops.provokeCrash() }

    override fun provokeNativeCrash() = mainThread { ops.provokeNativeCrash() }

    override fun provokeAnr() = mainThread { ops.provokeAnr() }
}
