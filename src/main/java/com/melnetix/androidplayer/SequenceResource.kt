/*
 * Records a resource's URL, filename, MD5 string and a size that may be null.
 */
package com.melnetix.androidplayer

data class SequenceResource(
    val url: String,
    val filename: String,
    val md5: String,
    val size: Long?
)
