/*
 * Kinds of failure that can stop the player loading its content.
 */
package com.melnetix.androidplayer

enum class PlayerLoadingError {
    INVALID_PLAYER_ID,
    CONNECTION_FAILED,
    CANNOT_LOAD_CONTENT,
    NO_CONTENT_SCHEDULED,
}
