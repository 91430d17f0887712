package com.melnetix.androidplayer

/**
 * Only OK lets PlayerContentResult.or continue.
 */
enum class PlayerContentResult {
    /** The player data was updated. */
    OK,

    /** Current data was already up-to-date. */
    UP_TO_DATE,

    /** The player UUID didn't match any known player. */
    INVALID_PLAYER_ID,

    /** Player data could not be fetched from server due to connection issues. */
    CONNECTION_FAILED,

    /** Other error with player data. */
    ERROR
}
