package com.ralrazo.daemon

import dev.diagnostics.LogTag

/** Log tags for `daemon`. */
enum class DaemonTags(override val tag: String) : LogTag {
    /**
     * The constant name and its tag string are kept identical.
     */
    Daemon("Daemon"),
}
