package com.ralrazo.daemon

import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel

/**
 * Talks to a daemon over its control socket. The transport is a parameter: a
 * function that carries one line of text to the daemon and returns its reply.
 */
class DaemonControlClient(
    private val exchange: (String) -> String,
) {

    /**
     * Any failure in the transport or in decoding the reply propagates; only statusOrNull swallows
     * it.
     */
    fun send(request: ControlRequest): ControlResponse =
        controlJson.decodeFromString(
            ControlResponse.serializer(),
            exchange(controlJson.encodeToString(ControlRequest.serializer(), request)),
        )

    /** The daemon's status if it answers, null on any failure — the caller decides what that means. */
    fun statusOrNull(): DaemonStatus? =
        runCatching { send(ControlRequest(ControlOp.STATUS)).status }.getOrNull()

    /**
     * A daemon that accepts the request but sends no status is treated as an error, not as null.
     */
    fun status(): DaemonStatus = checked(ControlRequest(ControlOp.STATUS)).status
        ?: error("status missing")

    /**
     * Only success matters here; any payload in the reply is dropped.
     */
    fun run(job: String) {
        checked(ControlRequest(ControlOp.RUN, job))
    }

    fun pause(): DaemonStatus = checked(ControlRequest(ControlOp.PAUSE)).status
        ?: error("status missing")

    fun resume(): DaemonStatus = checked(ControlRequest(ControlOp.RESUME)).status
        ?: error("status missing")

    fun stop() {
        checked(ControlRequest(ControlOp.STOP))
    }

    /**
     * Sends [op] with [payload] and returns whatever the daemon sent back — `null`
     * when it had nothing to add. The daemon refusing is a [DaemonControlException]
     * like every other verb.
     */
    fun command(op: String, payload: String? = null): String? =
        checked(ControlRequest(op, payload = payload)).payload

    private fun checked(request: ControlRequest): ControlResponse {
        val response = send(request)
        // A refusal with no error text still throws, with "refused" as its message.
        if (!response.ok) throw DaemonControlException(response.error ?: "refused")
        return response
    }

    companion object {
        /** A client that opens the daemon's control socket at [socketPath] for each request. */
        fun forSocket(socketPath: String) = DaemonControlClient(exchange = { line ->
            SocketChannel.open(UnixDomainSocketAddress.of(socketPath)).use { channel ->
                Channels.newWriter(channel, Charsets.UTF_8).apply { write(line + "\n") }.flush()
                Channels.newReader(channel, Charsets.UTF_8).buffered().readLine()
                    ?: throw IOException("no reply from $socketPath")
            }
        })
    }
}
