/*
 * Exception whose text form is only its message, for short log lines.
 */
package com.melnetix.androidplayer

internal class SignageWebSocketException(message: String) : Exception(message) {
    override fun toString() = message!!
}
