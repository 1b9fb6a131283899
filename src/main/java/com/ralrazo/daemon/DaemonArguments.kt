package com.ralrazo.daemon

/**
 * The arguments a binary must be given to run as a daemon, built by [of] and read
 * back by [parse] from the same flag names.
 */
object DaemonArguments {

    private const val STATE = "--state"
    private const val SOCKET = "--socket"

    /**
     * Emits flag and value pairs in the order parse expects to find them.
     */
    fun of(paths: DaemonPaths): List<String> =
        listOf(STATE, paths.stateDirectory, SOCKET, paths.socketPath)

    /** Throws, loudly and early, on an argument it cannot find. */
    fun parse(args: List<String>) = DaemonPaths(
        stateDirectory = value(args, STATE),
        socketPath = value(args, SOCKET),
    )

    private fun value(args: List<String>, flag: String): String {
        val at = args.indexOf(flag)
        // A flag given as the last argument has no value after it, so it counts as missing; with a
        // flag repeated, the first one wins.
        require(at >= 0 && at + 1 < args.size) { "missing $flag <path>" }
        return args[at + 1]
    }
}
