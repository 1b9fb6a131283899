package com.ralrazo.daemon

import kotlin.time.Duration

/** What starts a [DaemonJob] without being asked for by name. */
sealed interface Trigger {
    /** Once, when the runtime starts. */
    data object AtStart : Trigger

    /** After [initialDelay], then every [interval]. */
    data class Every(val interval: Duration, val initialDelay: Duration) : Trigger

    /** Once a burst of changes to [path] has been quiet for [settle]. */
    data class PathChanged(val path: String, val settle: Duration) : Trigger
}
