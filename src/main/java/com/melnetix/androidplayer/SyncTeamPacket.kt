/*
 * Binds a message to a socket address; timestamp is zero unless given.
 */
package com.melnetix.androidplayer

import java.net.InetSocketAddress

data class SyncTeamPacket(
    val address: InetSocketAddress,
    val message: SyncTeamMessage,
    val timestamp: Long = 0,
)
