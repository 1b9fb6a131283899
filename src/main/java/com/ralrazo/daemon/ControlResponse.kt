package com.ralrazo.daemon

import kotlinx.serialization.Serializable

/**
 * The one shape every reply takes. `ok` says whether the request was honoured;
 * when it was not, `error` carries why.
 */
@Serializable
data class ControlResponse(
    val ok: Boolean,
    val error: String? = null,
    val status: DaemonStatus? = null,
    val payload: String? = null,
)
