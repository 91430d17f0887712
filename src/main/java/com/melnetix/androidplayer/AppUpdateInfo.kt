/*
 * Carries an update's version, download url and an optional md5 string.
 */
package com.melnetix.androidplayer

data class AppUpdateInfo(val version: String, val url: String, val md5: String?)
