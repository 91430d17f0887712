package com.melnetix.androidplayer

/**
 * A ThreadLocal whose value is created by [init] on first use in each thread.
 */
fun <T> threadLocal(init: () -> T): ThreadLocal<T> = ThreadLocal.withInitial(init)
