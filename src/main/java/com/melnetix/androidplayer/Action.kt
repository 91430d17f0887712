package com.melnetix.androidplayer

/**
 * Sealed, so a when over Action must cover every subclass listed here.
 */
sealed class Action
