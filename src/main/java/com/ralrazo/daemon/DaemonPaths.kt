package com.ralrazo.daemon

/**
 * Where a daemon keeps its state, and where its control socket lives.
 */
class DaemonPaths(
    val stateDirectory: String,
    val socketPath: String,
) {
    init {
        // A Unix socket path has to fit in sockaddr_un.sun_path; a longer one cannot
        // be bound, so it is refused here.
        val length = socketPath.encodeToByteArray().size
        // The limit is counted in UTF-8 bytes, not characters, so non-ASCII paths hit it sooner.
        require(length <= MAX_SOCKET_PATH) {
            "control socket path is $length bytes, " +
                "over the $MAX_SOCKET_PATH a Unix socket allows: $socketPath"
        }
    }

    /**
     * Derived on every read, so the lock and log always follow stateDirectory.
     */
    val lockPath: String get() = "$stateDirectory/daemon.lock"
    val logPath: String get() = "$stateDirectory/daemon.log"

    companion object {
        /** Longest socket path accepted, in bytes. */
        const val MAX_SOCKET_PATH = 103

        /**
         * Trailing slashes are trimmed so "/tmp/" and "/tmp" both give "/tmp/<id>.sock". A long
         * temporary directory can push this past the socket limit and throw.
         */
        fun forDaemon(appDataDirectory: String, temporaryDirectory: String, id: String) = DaemonPaths(
            stateDirectory = "${appDataDirectory.trimEnd('/')}/Daemons/$id",
            socketPath = "${temporaryDirectory.trimEnd('/')}/$id.sock",
        )
    }
}
