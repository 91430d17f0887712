/*
 * Singleton setup state with no data, used as the idle value.
 */
package com.melnetix.androidplayer

object SetupIdle : SetupStatus()
