/*
 * Keeps a playback position in a grouped playlist and moves it forward, backward or to a given
 * item. A group ordering chooses the current group, each group keeps a permutation of item indices
 * (reshuffled for random groups on every wrap), and each group remembers its own position. The
 * player advances a copy of this state to look ahead, then adopts the copy. Schedule and condition
 * checks decide which items the position may rest on, with playable priority items preferred.
 */
package com.melnetix.androidplayer

import java.time.LocalDateTime
import kotlin.random.Random

class PlaylistSession(randomSeed: Long = System.nanoTime()) {
    private var random: Random = Random(randomSeed)

    private var playlist: SequencePlaylist = SequencePlaylist()
    private var groupOrdering = TimesMoreOrdering(emptyList())
    private var ordering: List<MutableList<Int>> = emptyList()
    private var currentGroup: Int? = null
    private var positions: Array<Int> = arrayOf()

    /**
     * Maps the group's position through its permutation. Example: ordering[1] = [2,0,1] with
     * positions[1] = 0 returns item 2 of group 1. Returns null after clearPosition.
     */
    fun media(): SequenceMedia? {
        val currentGroup = currentGroup ?: return null
        val position = positions[currentGroup]
        val mediaIndex = ordering[currentGroup][position]
        return playlist.groups[currentGroup].items[mediaIndex]
    }

    /**
     * Starts with identity permutations at position 0, then shuffles only the random groups.
     */
    fun reset(playlist: SequencePlaylist) {
        this.playlist = playlist
        this.groupOrdering = TimesMoreOrdering(playlist.groups.map(SequenceMediaGroup::timesMore))
        this.currentGroup = groupOrdering.next()
        this.ordering = playlist.groups.map { group -> group.items.indices.toMutableList() }
        this.positions = Array(playlist.groups.size) { 0 }
        for (groupIndex in playlist.groups.indices) {
            reorderGroup(groupIndex)
        }
    }

    /**
     * The position is kept when group count, group orders and item ids in order all match; any
     * difference, even a reordering, starts over with reset.
     */
    fun update(playlist: SequencePlaylist) {
        if (sameMediaOrder(playlist.groups, this.playlist.groups)) {
            this.playlist = playlist
        } else {
            reset(playlist)
        }
    }

    fun playlistHasPriorityScheduledNow(
        localTime: LocalDateTime,
        conditionData: ConditionData
    ) = playlist.groups.allItems().any { media ->
        media.priority && canPlay(media, localTime, conditionData)
    }

    fun adjustPosition(
        localTime: LocalDateTime,
        conditionData: ConditionData
    ) {
        adjustPositionImpl(localTime, conditionData) { next() }
    }

    fun adjustPositionReverse(
        localTime: LocalDateTime,
        conditionData: ConditionData
    ) {
        adjustPositionImpl(localTime, conditionData) { previous() }
    }

    // Moves to playable priority media if any exists, otherwise to playable non-priority media.
    private fun adjustPositionImpl(
        localTime: LocalDateTime,
        conditionData: ConditionData,
        delta: () -> Unit,
    ) {
        val allItems = playlist.groups.allItems()
        val anyPriority = allItems.any { media ->
            media.priority && canPlay(media, localTime, conditionData)
        }
        if (anyPriority) {
            while (true) {
                val currentMedia = media()
                if (currentMedia != null && currentMedia.priority && canPlay(currentMedia, localTime, conditionData)) return
                delta()
            }
        }
        val anyNonPriority = allItems.any { media ->
            !media.priority && canPlay(media, localTime, conditionData)
        }
        if (anyNonPriority) {
            while (true) {
                val currentMedia = media()
                if (currentMedia != null && !currentMedia.priority && canPlay(currentMedia, localTime, conditionData)) return
                delta()
            }
        }
        clearPosition()
    }

    /**
     * Example: in a group of 3 at position 2, the position wraps to 0, the group is reshuffled if
     * random, and the next group is chosen. A play-one group switches after every item but keeps
     * its advanced position, so its next visit plays the following item. With no current group, a
     * group is chosen and its stored position is used unchanged.
     */
    fun next() {
        if (playlist.groups.isEmpty()) return
        val currentGroup = currentGroup
        if (currentGroup == null) {
            this.currentGroup = groupOrdering.next()
        } else {
            positions[currentGroup] = (positions[currentGroup] + 1) % ordering[currentGroup].size
            if (positions[currentGroup] == 0) reorderGroup(currentGroup)
            if (playlist.groups[currentGroup].order.isPlayOne || positions[currentGroup] == 0) {
                this.currentGroup = groupOrdering.next()
            }
        }
    }

    /**
     * Mirrors next. Entering from no group starts at the last index of the previous group.
     * Stepping back from position 0 reshuffles first, and mod keeps the index non-negative: (0 −
     * 1).mod(3) is 2.
     */
    fun previous() {
        if (playlist.groups.isEmpty()) return
        val currentGroup = currentGroup
        val updatedCurrentGroup = if (currentGroup == null) {
            groupOrdering.prev()!!.also { group ->
                positions[group] = ordering[group].lastIndex
            }
        } else {
            (if (playlist.groups[currentGroup].order.isPlayOne || positions[currentGroup] == 0) {
                groupOrdering.prev()!!
            } else {
                currentGroup
            }).also { updatedCurrentGroup ->
                if (positions[updatedCurrentGroup] == 0) reorderGroup(updatedCurrentGroup)
                positions[updatedCurrentGroup] = (positions[updatedCurrentGroup] - 1).mod(ordering[updatedCurrentGroup].size)
            }
        }
        this.currentGroup = updatedCurrentGroup
    }

    /**
     * Returns false without moving when no item matches; otherwise it steps forward with next
     * until the current item matches.
     */
    fun jump(mediaId: SequenceMediaId): Boolean {
        val foundInPlaylist = playlist.groups.allItems().any { media -> matches(media.id, mediaId) }
        if (!foundInPlaylist) return false
        while (true) {
            val nextMediaId = media()?.id
            if (matches(nextMediaId, mediaId)) return true
            next()
        }
    }

    /**
     * Returns localTime itself when anything is playable now. Otherwise it returns the earliest
     * next start among items whose conditions hold, or null when none has one.
     */
    fun restartTime(
        localTime: LocalDateTime,
        conditionData: ConditionData
    ): LocalDateTime? {
        val canPlayNow = playlist.groups.allItems()
            .any { media -> canPlay(media, localTime, conditionData) }
        return if (canPlayNow) localTime else
            playlist.groups.allItems()
                .filter { item -> item.conditions.isSatisfied(conditionData) }
                .mapNotNull { item -> item.schedule.nextStartTimeAfter(localTime) }
                .minOrNull()
    }

    /**
     * Triggers are checked in list order and the first match wins.
     */
    fun triggered(
        localTime: LocalDateTime,
        conditionData: ConditionData,
        event: TriggerEvent,
    ): SequenceMedia? = playlist.mediaTriggers
        .firstOrNull { trigger -> isTriggered(trigger, localTime, conditionData, event) }
        ?.media

    /**
     * The copy has its own permutations and positions but shares the playlist, and it gets a new
     * random seed from the default constructor, so its later shuffles may differ from this
     * session's.
     */
    fun copy() = PlaylistSession().also {
        it.playlist = playlist
        it.groupOrdering = groupOrdering.copy()
        it.ordering = ordering.map { group -> group.toMutableList() }
        it.currentGroup = currentGroup
        it.positions = positions.copyOf()
    }

    private fun reorderGroup(group: Int) {
        if (playlist.groups[group].order.isRandom) {
            ordering[group].shuffle(random)
        }
    }

    private fun clearPosition() {
        groupOrdering.reset()
        currentGroup = null
        positions.fill(0)
    }
}

// Get all the items of all the groups
internal fun List<SequenceMediaGroup>.allItems(): List<SequenceMedia> =
    flatMap { it.items }

/**
 * Playable means inside its schedule at that time and satisfying the current conditions.
 */
internal fun canPlay(
    media: SequenceMedia,
    time: LocalDateTime,
    data: ConditionData,
) = media.schedule.contains(time) &&
        media.conditions.isSatisfied(data)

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
 * Compares group count, per-group order mode and, pairwise, the item id sequences.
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
 * Lists of different length are unequal; otherwise fn must hold for every pair at the same index.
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
