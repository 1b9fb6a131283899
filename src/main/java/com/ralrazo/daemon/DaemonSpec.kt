package com.ralrazo.daemon

/**
 * The whole of a daemon, as data.
 *
 * [commands] are extra verbs the control socket carries beside the built-in ones;
 * none of them may take a built-in verb's name.
 */
class DaemonSpec(
    /** reverse-DNS: `com.example.sync` */
    val id: String,
    val displayName: String,
    val jobs: List<DaemonJob>,
    val commands: Map<String, suspend (String?) -> String?> = emptyMap(),
) {
    init {
        require(ID.matches(id)) {
            "daemon id must be reverse-DNS letters, digits, dots and dashes: $id"
        }
        // Duplicates are found by comparing the set of names to the list length; two jobs named
        // "sync" give sizes 1 and 2.
        require(jobs.map { it.name }.toSet().size == jobs.size) { "job names must be unique" }
        require(commands.keys.none { it in ControlOp.BUILT_IN }) {
            "a daemon command cannot replace a built-in one"
        }
    }

    private companion object {
        /**
         * Needs at least one dot: "com.example" matches, "sync" does not. Underscores, empty
         * segments and a leading or trailing dot are refused.
         */
        val ID = Regex("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+")
    }
}
