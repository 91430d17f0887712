/*
 * LogBuffer calls these on the main looper: front removals, then tail appends.
 */
package com.melnetix.androidplayer

interface LogBufferObserver {
    @Suppress("unused")
    fun onLogEntriesRemoved(count: Int)

    @Suppress("unused")
    fun onLogEntriesAppended(count: Int)
}
