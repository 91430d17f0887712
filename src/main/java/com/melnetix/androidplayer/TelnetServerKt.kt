@file:JvmName("TelnetServerKt")

package com.melnetix.androidplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

private fun <T> mainThread(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.Main, block)
