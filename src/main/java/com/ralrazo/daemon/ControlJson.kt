package com.ralrazo.daemon

import kotlinx.serialization.json.Json

/** The control socket's wire format: one compact JSON object a line, nulls and defaults left out. */
internal val controlJson: Json = Json
