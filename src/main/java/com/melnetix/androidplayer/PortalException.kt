/*
 * toString returns only the message, so parse-failure log lines omit the class name.
 */
package com.melnetix.androidplayer

internal class PortalException(message: String) : Exception(message) {
    override fun toString() = message!!
}
