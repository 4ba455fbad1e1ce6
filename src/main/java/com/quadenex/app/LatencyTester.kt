/*
 * Measures how quickly a host and port can be reached by timing plain TCP connects. Each socket is
 * closed right after it connects, and the fastest of two tries is kept.
 */
package com.quadenex.app

import java.net.InetSocketAddress
import java.net.Socket

/**
 * TCP-connect latency probe: measures the TCP handshake time to the node's server:port.
 * Takes the best of 2 attempts.
 */
object LatencyTester {

    /** Best-of-2 TCP connect RTT in ms. Returns -1 if all attempts failed. */
    fun testTcp(host: String, port: Int, timeoutMs: Int = 2500): Long {
        var best = -1L
        repeat(2) {
            val ms = singleAttempt(host, port, timeoutMs)
            // A failed try gives -1 and is skipped; for example, tries of -1 and 40 ms return 40.
            if (ms >= 0 && (best < 0 || ms < best)) best = ms
        }
        return best
    }

    private fun singleAttempt(host: String, port: Int, timeoutMs: Int): Long {
        val start = System.nanoTime()
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), timeoutMs)
            }
            (System.nanoTime() - start) / 1_000_000
        } catch (e: Exception) { -1 }
    }
}
