@file:JvmName("ChannelPlayerKt")

package com.melnetix.androidplayer

// True when both sequences have the same length and every pair of elements matches the predicate.
internal fun <T, U> Iterable<T>.equalsBy(other: Iterable<U>, predicate: (T, U) -> Boolean): Boolean {
    val ia = iterator()
    val ib = other.iterator()
    // Pulls from both iterators in step; a shorter other fails inside the loop, a longer other
    // fails at the end.
    while (ia.hasNext()) {
        if (!(ib.hasNext() && predicate(ia.next(), ib.next()))) {
            return false
        }
    }
    // Two empty sequences compare equal.
    return !ib.hasNext()
}
