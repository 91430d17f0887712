package com.melnetix.androidplayer

import java.time.LocalDateTime

// Get all the items of all the groups
internal fun List<SequenceMediaGroup>.allItems(): List<SequenceMedia> =
    flatMap { it.items }

/**
 * Media can play only when the current time falls in its schedule and its conditions are satisfied
 * by the given data.
 */
internal fun canPlay(
    media: SequenceMedia,
    time: LocalDateTime,
    data: ConditionData,
) = media.schedule.contains(time) &&
        media.conditions.isSatisfied(data)

/**
 * Same checks as canPlay on the trigger's media, plus the event must match one of its triggers.
 */
internal fun isTriggered(
    trigger: SequenceMediaTrigger,
    time: LocalDateTime,
    data: ConditionData,
    event: TriggerEvent,
) = trigger.media.schedule.contains(time) &&
        trigger.media.conditions.isSatisfied(data) &&
        trigger.triggers.isTriggeredBy(event)

internal val MediaGroupOrder.isRandom
    get() =
        this == MediaGroupOrder.ALL_RANDOM ||
                this == MediaGroupOrder.ONE_RANDOM

internal val MediaGroupOrder.isPlayOne
    get() =
        this == MediaGroupOrder.ONE_ORDERED ||
                this == MediaGroupOrder.ONE_RANDOM

/**
 * True only when both lists have the same groups in the same order, with matching group orders and
 * item ids in the same sequence.
 */
internal fun sameMediaOrder(
    a: List<SequenceMediaGroup>,
    b: List<SequenceMediaGroup>,
) =
    a.size == b.size &&
            a.indices.all { a[it].order == b[it].order } &&
            a.zip(b).all { (first, second) ->
                equalsBy(first.items, second.items) { x, y -> x.id == y.id }
            }

/**
 * Compares two sequences pairwise by the given function; different lengths are never equal, and
 * two empty sequences are equal.
 */
private fun <T, U> equalsBy(
    a: Iterable<T>,
    b: Iterable<U>,
    fn: (x: T, y: U) -> Boolean,
): Boolean {
    val aList = a.toList()
    val bList = b.toList()
    return aList.size == bList.size &&
            aList.indices.all { fn(aList[it], bList[it]) }
}
