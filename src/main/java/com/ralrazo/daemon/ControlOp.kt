package com.ralrazo.daemon

/** Control operations the host itself answers, whatever else the spec adds. */
object ControlOp {
    const val STATUS = "status"
    const val RUN = "run"
    const val PAUSE = "pause"
    const val RESUME = "resume"
    const val STOP = "stop"

    /**
     * The host answers these names itself, ahead of any spec command.
     */
    val BUILT_IN = setOf(STATUS, RUN, PAUSE, RESUME, STOP)
}
