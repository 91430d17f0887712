@file:JvmName("TelnetServerKt")

package com.melnetix.androidplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

internal fun <T> mainThread(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.Main, block)
