package com.melnetix.androidplayer

/**
 * Refers to a condition kept on the server by its id; its value comes from
 * RemoteConditionDataSource, and an id without a value counts as unmet.
 */
data class RemoteCondition(val id: Int)
