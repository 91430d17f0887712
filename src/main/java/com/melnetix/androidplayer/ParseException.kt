package com.melnetix.androidplayer

/**
 * A server response that does not have the expected form.
 */
class ParseException(message: String) : Exception(message)
