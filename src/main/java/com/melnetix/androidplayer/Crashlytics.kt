package com.melnetix.androidplayer

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * The crash-reporting service that AppLog lines, playback errors and the user id go to.
 */
internal fun getCrashlytics(): FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
