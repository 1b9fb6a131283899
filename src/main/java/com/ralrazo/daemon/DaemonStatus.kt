package com.ralrazo.daemon

import kotlinx.serialization.Serializable

/** Status snapshot of a daemon and its jobs. */
@Serializable
data class DaemonStatus(
    val id: String,
    val displayName: String,
    val pid: Int,
    val startedAtMillis: Long,
    val paused: Boolean,
    val jobs: List<JobStatus>,
    val protocol: Int = 1,
)
