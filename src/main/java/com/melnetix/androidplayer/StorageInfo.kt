/*
 * Free and total storage byte counts; freeBytes feeds status reports.
 */
package com.melnetix.androidplayer

data class StorageInfo(val freeBytes: Long, val totalBytes: Long)
