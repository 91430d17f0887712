/*
 * Holds host, port and token for forwardAdb; the log leaves out the token.
 */
package com.melnetix.androidplayer

data class ActionForwardAdb(val host: String, val port: Int, val token: String) : Action()
