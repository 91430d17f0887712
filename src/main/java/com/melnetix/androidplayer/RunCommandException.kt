/*
 * An exception whose toString is its message alone, without the class name in front.
 */
package com.melnetix.androidplayer

internal class RunCommandException(message: String) : Exception(message) {
    override fun toString(): String {
        return message!!
    }
}
