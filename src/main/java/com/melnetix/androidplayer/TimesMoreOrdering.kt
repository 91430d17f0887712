package com.melnetix.androidplayer

// The TimesMoreOrdering class implements the TimesMore algorithm. Given a
// list integer values, the TimesMore algorithm produces an ordering of those
// values (really, list indices) such that values occur in proportion to their
// defined probabilities.
//
internal class TimesMoreOrdering {
    // Item contains information about an underlying list value. The playCount
    // field tracks how many times an item has been returned.
    private data class Item(
        val index: Int,
        val timesMore: Int,
        var playCount: Int = 0,
    )

    // The items list contains Item objects ordered in TimesMore order; that is
    // the first element is the item whose probability of being returned is the
    // highest.
    private val items: List<Item>

    // The totalTimesMore field contains the total sum of weights
    // in the item list.
    private val totalTimesMore: Long

    // The totalPlayCount field keeps track of how many times the total playlist
    // has played.
    private var totalPlayCount: Long

    // The history field keeps records of items which are returned. It used to
    // support the [prev] function.
    private val history: MutableList<Item>


    // The [timesMoreList] represents weights that characterizes the TimesMore
    // ordering of the algorithm. Each integer represent a probability, relative
    // to the other values. That is, the algorithm will return a value of zero
    // timesMoreList[0] / timesMoreList.sum() percent of the time. A zero
    // weight in the input list is allowed, and will result in zero probability
    // of the associated value being returned.
    constructor(timesMoreList: List<Int>) {
        // Sorting is stable, so equal weights keep their input order and ties in next go to the
        // lower index.
        items = timesMoreList.mapIndexed { index, timesMore -> Item(index, timesMore) }
            .sortedByDescending { it.timesMore }
        totalTimesMore = timesMoreList.sumOf { it.toLong() }
        totalPlayCount = 0L
        history = mutableListOf()
    }

    private constructor(other: TimesMoreOrdering) {
        // Items are copied so the copy's play counts change independently of this instance.
        items = other.items.map { it.copy() }
        totalTimesMore = other.totalTimesMore
        totalPlayCount = other.totalPlayCount
        // History must point at the copied items, not the originals, or prev on the copy would
        // decrement the wrong counters.
        history = copyHistory(other.history, items).toMutableList()
    }

    // reset sets the TimesMoreOrdering to the initial state.
    fun reset() {
        items.forEach { it.playCount = 0 }
        totalPlayCount = 0L
        history.clear()
    }

    // next returns the next TimesMore value. The probability of returning a
    // particular value is the ratio of the weight of the value to the total
    // weight. For example, given [3, 7], a value of 0 will be returned 30% of
    // the time. This method returns null when the list is empty.
    fun next(): Int? {
        if (items.isEmpty()) {
            return null
        }

        // After one full cycle of totalTimesMore picks, counts restart so the same sequence
        // repeats. If every weight is zero, this resets on each call.
        if (totalPlayCount >= totalTimesMore) {
            reset()
        }

        // Picks the first item, by descending weight, that is not ahead of its share:
        // playCount/totalPlayCount <= timesMore/totalTimesMore, cross-multiplied to stay in
        // integers. With [3, 7] the first cycle returns 1, 0, 1, 1, 0, 1, 1, 0, 1, 1.
        val item = items.first { it.playCount * totalTimesMore <= it.timesMore * totalPlayCount }
        item.playCount++
        totalPlayCount++
        history.add(item)
        return item.index
    }

    // prev returns the previous TimesMore value. See "next" for details about
    // the TimesMore algorithm. Note that [prev] will never return an index value
    // not previously returned by [next]. This method returns null when the
    // items list is empty.
    fun prev(): Int? {
        if (items.isEmpty()) {
            return null
        }

        if (history.isNotEmpty()) {
            val lastItem = history.removeLast()
            lastItem.playCount--
            totalPlayCount--
        }

        // Stepping back past the start of a cycle wraps to the state at the end of the previous
        // full cycle.
        if (history.isEmpty()) {
            unwind()
        }
        // The last entry is the current value, so prev reports what was returned before the item
        // just removed.
        return history.last().index
    }

    // unwind replays [next] until totalPlayCount reaches totalTimesMore; that
    // is, to the state at the end of a full cycle. It replays at least once, so
    // that weights that are all zero, whose cycle is empty, still give a value.
    private fun unwind() {
        do {
            this.next()
        } while (totalPlayCount < totalTimesMore)
    }

    // copy returns a copy of the TimesMoreOrdering.
    fun copy(): TimesMoreOrdering {
        return TimesMoreOrdering(this)
    }

    companion object {
        // copyHistory implements an efficient copy of the history list for [copy]
        // using time complexity O(n+m) where n is the length of [otherHistory]
        // and m is the length of [items]. The output slice contains references
        // to the items in the [items] slice.
        private fun copyHistory(otherHistory: List<Item>, items: List<Item>): List<Item> {
            // Item.index runs 0 until size, so a list indexed by it maps every history entry to
            // its copy.
            val itemsByIndex = MutableList<Item?>(items.size) { null }
            items.forEach { item ->
                itemsByIndex[item.index] = item
            }
            return otherHistory.map { itemsByIndex[it.index]!! }
        }
    }
}
