/*
 * Names four orderings for media groups, combining ordered or random with all or one.
 */
package com.melnetix.androidplayer

enum class MediaGroupOrder {
    ALL_ORDERED, ONE_ORDERED, ALL_RANDOM, ONE_RANDOM
}
