package com.ralrazo.daemon.example

import com.ralrazo.daemon.ControlOp
import com.ralrazo.daemon.ControlRequest
import com.ralrazo.daemon.DaemonControlClient
import com.ralrazo.daemon.DaemonJob
import com.ralrazo.daemon.DaemonMain
import com.ralrazo.daemon.DaemonSpec
import com.ralrazo.daemon.JobContext
import com.ralrazo.daemon.Trigger
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** A job that prints a line each time it runs. */
private class PrintingJob(override val name: String, override val triggers: List<Trigger>) : DaemonJob {
    /**
     * The reason tells apart the start run, the five-second tick, a change to the watched file and
     * a run asked for over the socket.
     */
    override suspend fun run(context: JobContext) = println("$name ran (${context.reason})")
}

/** An example daemon: `ExampleDaemon --state DIR --socket PATH`, watching `example-daemon.txt` in the temporary directory. */
object ExampleDaemon {
    @JvmStatic
    fun main(args: Array<String>) {
        // The file need not exist: watchPath then watches its parent directory, so creating the
        // file counts as a change.
        val watched = "${System.getProperty("java.io.tmpdir")}/example-daemon.txt"
        val spec = DaemonSpec(
            id = "com.ralrazo.daemon.example",
            displayName = "Example daemon",
            jobs = listOf(
                PrintingJob(name = "hello", triggers = listOf(Trigger.AtStart)),
                PrintingJob(
                    name = "tick",
                    triggers = listOf(Trigger.Every(interval = 5.seconds, initialDelay = 5.seconds)),
                ),
                PrintingJob(
                    name = "watch",
                    triggers = listOf(Trigger.PathChanged(path = watched, settle = 500.milliseconds)),
                ),
            ),
            commands = mapOf("echo" to { payload -> payload }),
        )
        // The exit status is the code run returns, so a wrong flag and a failure to serve give
        // different codes.
        exitProcess(DaemonMain.run(spec, args))
    }
}

/** Sends one op to an example daemon and prints the reply: `ExampleClient SOCKET OP [JOB or PAYLOAD]`. */
object ExampleClient {
    @JvmStatic
    fun main(args: Array<String>) {
        // Fewer than two arguments throw here, before any connection is made.
        val (socket, op) = args
        val argument = args.getOrNull(2)
        // Only run takes the third argument as a job name; every other op, spec commands such as
        // echo included, sends it as the payload.
        val request = if (op == ControlOp.RUN) ControlRequest(op, job = argument) else ControlRequest(op, payload = argument)
        println(DaemonControlClient.forSocket(socket).send(request))
    }
}
