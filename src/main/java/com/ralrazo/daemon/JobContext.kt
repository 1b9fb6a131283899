package com.ralrazo.daemon

/** Context for a job run, carrying the reason it was run. */
class JobContext(val reason: RunReason)
