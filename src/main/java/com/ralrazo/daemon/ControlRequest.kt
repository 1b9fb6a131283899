package com.ralrazo.daemon

import kotlinx.serialization.Serializable

/**
 * One line in, one line out. The wire format is newline-delimited JSON.
 */
@Serializable
data class ControlRequest(
    val op: String,
    /** For [ControlOp.RUN]: the job to run now. */
    val job: String? = null,
    /** For spec-defined operations: the opaque argument. */
    val payload: String? = null,
)
