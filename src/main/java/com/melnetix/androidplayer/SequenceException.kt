/*
 * Exception whose string form is just its message, without the class name.
 */
package com.melnetix.androidplayer

internal class SequenceException(message: String) : Exception(message) {
    override fun toString(): String {
        return message!!
    }
}
