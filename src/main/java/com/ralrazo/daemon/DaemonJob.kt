package com.ralrazo.daemon

/**
 * Something a daemon does, started by its [triggers] or by name.
 */
interface DaemonJob {
    /** The name a person types to run it. Unique within a daemon. */
    val name: String

    /**
     * May be empty, in which case the job runs only when asked for by name.
     */
    val triggers: List<Trigger>

    suspend fun run(context: JobContext)
}
