/*
 * lines stays null when the JSON leaves it out or sets it to null.
 */
package com.melnetix.androidplayer

data class ActionSendLogs(val lines: Int?) : Action()
