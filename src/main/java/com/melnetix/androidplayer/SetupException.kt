package com.melnetix.androidplayer

// A setup exception, or an error while attempting to set up the device.
internal class SetupException(message: String) : Exception(message) {
    /**
     * Only the message is returned, so log lines read "Cannot set time zone: Operation failed"
     * without a class name.
     */
    override fun toString(): String {
        return message!!
    }
}
