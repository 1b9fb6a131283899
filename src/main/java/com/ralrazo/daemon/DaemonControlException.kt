/*
 * Signals that a daemon answered a control request but refused it.
 */
package com.ralrazo.daemon

/**
 * The message is the daemon's error text, or "refused" when it gave none.
 */
class DaemonControlException(message: String) : Exception(message)
