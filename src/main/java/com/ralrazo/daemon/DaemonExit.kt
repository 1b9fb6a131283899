package com.ralrazo.daemon

/** Exit statuses of a daemon process. */
object DaemonExit {
    /**
     * 64 and 70 follow the BSD sysexits convention for usage and internal software errors.
     */
    const val CLEAN = 0
    const val USAGE = 64
    const val SOFTWARE = 70
}
