/*
 * Carries a serializable snapshot of one named job's running flag, run and failure counts, last
 * error and optional timestamps.
 */
package com.ralrazo.daemon

import kotlinx.serialization.Serializable

@Serializable
data class JobStatus(
    val name: String,
    val running: Boolean,
    val runs: Int,
    val failures: Int,
    val lastStartedAtMillis: Long? = null,
    val lastFinishedAtMillis: Long? = null,
    val lastError: String? = null,
    val nextRunAtMillis: Long? = null,
)
