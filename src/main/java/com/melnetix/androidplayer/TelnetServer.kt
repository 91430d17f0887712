/*
 * Listens on a port and, on a background thread, wraps each accepted socket in a TelnetConnection
 * that shares the same TelnetOps. The live connections are kept in a list guarded by its own lock.
 * Connections remove themselves through onConnectionClosed, and close() stops accepting and then
 * closes every connection still listed.
 */
package com.melnetix.androidplayer

import java.io.Closeable
import java.io.IOException
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class TelnetServer(port: Int, private val ops: TelnetOps) : Closeable {
    private val serverSocket = ServerSocket(port)
    private val connections = mutableListOf<TelnetConnection>()

    init {
        thread(
            name = "TelnetServer",
            isDaemon = false,
            start = true,
            contextClassLoader = null,
            priority = 0,
            block = ::listeningLoop
        )
    }

    override fun close() {
        serverSocket.close()
        // The list is copied under the lock so that connections removing themselves during the
        // loop do not change the list being iterated.
        val activeConnections = synchronized(connections) { connections.toList() }
        for (connection in activeConnections) {
            connection.close()
        }
    }

    private fun listeningLoop() {
        while (true) {
            try {
                val clientSocket = serverSocket.accept()
                synchronized(connections) {
                    connections += TelnetConnection(clientSocket, ops, ::onConnectionClosed)
                }
            } catch (e: IOException) {
                // Only treat the exception as an error if the socket wasn't closed
                if (!serverSocket.isClosed) {
                    throw e
                }
                break
            }
        }
    }

    private fun onConnectionClosed(connection: TelnetConnection) {
        synchronized(connections) {
            connections -= connection
        }
    }
}

/**
 * Runs block on the main dispatcher and blocks the calling thread until it returns, so it is meant
 * for callers that are off the main thread.
 */
internal fun <T> mainThread(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.Main, block)
