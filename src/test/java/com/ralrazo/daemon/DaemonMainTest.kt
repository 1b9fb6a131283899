/*
 * Runs DaemonMain for real on a thread, with its socket in a temporary directory, and talks to it
 * through DaemonControlClient: status, a requested run, a run caused by a file change, a command,
 * then stop. It then checks the exit codes for missing arguments and for a socket that cannot be
 * bound.
 */
package com.ralrazo.daemon

import java.io.File
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.milliseconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DaemonMainTest {
    @TempDir
    lateinit var directory: File

    /**
     * Polls every 20 ms for up to 10 seconds, because the socket and the jobs come up on other
     * threads with nothing to wait on.
     */
    private fun eventually(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun `serves its control socket until stop`() {
        val watched = File(directory, "watched.txt")
        val spec = DaemonSpec(
            id = "com.example.test",
            displayName = "Test",
            jobs = listOf(testJob("sync"), testJob("watch", Trigger.PathChanged(watched.path, settle = 100.milliseconds))),
            commands = mapOf("echo" to { it }),
        )
        val socket = "$directory/daemon.sock"
        var exit: Int? = null
        val daemon = thread { exit = DaemonMain.run(spec, arrayOf("--state", "$directory/state", "--socket", socket)) }
        val client = DaemonControlClient.forSocket(socket)
        // Until serve has bound the socket the connection fails, and statusOrNull gives null.
        eventually { client.statusOrNull() != null }

        assertEquals(listOf("sync", "watch"), client.status().jobs.map { it.name })
        client.run("sync")
        eventually { client.status().jobs[0].runs == 1 }
        watched.writeText("changed")
        eventually { client.status().jobs[1].runs == 1 }
        assertEquals("hi", client.command("echo", "hi"))
        client.stop()
        daemon.join(10_000)
        assertEquals(DaemonExit.CLEAN, exit)
        // Serve's finally block deletes the socket file after stop.
        assertFalse(File(socket).exists())

        // With no --socket, parsing throws IllegalArgumentException, so USAGE comes back before
        // anything is bound.
        assertEquals(DaemonExit.USAGE, DaemonMain.run(spec, arrayOf("--state", "$directory/state")))
        // No directory to bind the socket in.
        val unbindable = arrayOf("--state", "$directory/state", "--socket", "$directory/none/daemon.sock")
        assertEquals(DaemonExit.SOFTWARE, DaemonMain.run(spec, unbindable))
    }
}
