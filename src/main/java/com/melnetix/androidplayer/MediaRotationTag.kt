/*
 * Wraps a single MediaRotation in an internal data class with value-based equality.
 */
package com.melnetix.androidplayer

internal data class MediaRotationTag(val rotation: MediaRotation)
