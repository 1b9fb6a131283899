package com.ralrazo.daemon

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
        runCatching { send(ControlRequest("status")).status }.getOrNull()

    /**
     * A daemon that accepts the request but sends no status is treated as an error, not as null.
     */
    fun status(): DaemonStatus = checked(ControlRequest("status")).status
        ?: error("status missing")

    /**
     * Only success matters here; any payload in the reply is dropped.
     */
    fun run(job: String) {
        checked(ControlRequest("run", job))
    }

    fun pause(): DaemonStatus = checked(ControlRequest("pause")).status
        ?: error("status missing")

    fun resume(): DaemonStatus = checked(ControlRequest("resume")).status
        ?: error("status missing")

    fun stop() {
        checked(ControlRequest("stop"))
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
}
