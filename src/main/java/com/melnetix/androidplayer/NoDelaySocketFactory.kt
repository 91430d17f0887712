package com.melnetix.androidplayer

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Creates plain sockets with TCP_NODELAY set, so small messages (sync team WebSocket frames) are
 * sent at once instead of being held back by Nagle's algorithm.
 */
object NoDelaySocketFactory : SocketFactory() {
    /**
     * The platform's default factory makes the sockets; this only sets the option on each one.
     */
    private val factory = getDefault()

    /**
     * The unconnected socket gets TCP_NODELAY before it connects.
     */
    override fun createSocket(): Socket =
        factory.createSocket().noDelay()

    override fun createSocket(host: String, port: Int): Socket =
        factory.createSocket(host, port).noDelay()

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        factory.createSocket(host, port, localHost, localPort).noDelay()

    override fun createSocket(host: InetAddress, port: Int): Socket =
        factory.createSocket(host, port).noDelay()

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        factory.createSocket(address, port, localAddress, localPort).noDelay()

    private fun Socket.noDelay(): Socket = apply { tcpNoDelay = true }
}
