package com.ralrazo.daemon

/** Why a job run was started; see [JobContext]. */
enum class RunReason { Start, Schedule, PathChanged, Requested }
