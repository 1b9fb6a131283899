/*
 * Provides the testJob helper used across these tests and checks the constructor rules of
 * DaemonSpec: a reverse-DNS id, unique job names, and no command named like a built-in op.
 */
package com.ralrazo.daemon

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** A job for tests: named, triggered as given, running [body]. */
internal fun testJob(name: String, vararg triggers: Trigger, body: suspend (JobContext) -> Unit = {}) =
    object : DaemonJob {
        override val name = name
        override val triggers = triggers.toList()
        // Each run only calls body; the default empty body lets tests count runs with no side
        // effects.
        override suspend fun run(context: JobContext) = body(context)
    }

class DaemonSpecTest {
    @Test
    fun `accepts a well-formed spec and refuses the rest with its reason`() {
        DaemonSpec("com.example.sync", "Sync", listOf(testJob("a"), testJob("b")), mapOf("echo" to { it }))
        // Gives the message of the IllegalArgumentException that make must throw, so each check
        // asserts the exact reason.
        fun refusal(make: () -> Unit) = assertThrows<IllegalArgumentException> { make() }.message

        assertEquals(
            "daemon id must be reverse-DNS letters, digits, dots and dashes: sync",
            refusal { DaemonSpec("sync", "Sync", emptyList()) },
        )
        assertEquals(
            "job names must be unique",
            refusal { DaemonSpec("com.example.sync", "Sync", listOf(testJob("a"), testJob("a"))) },
        )
        assertEquals(
            "a daemon command cannot replace a built-in one",
            refusal { DaemonSpec("com.example.sync", "Sync", emptyList(), mapOf("stop" to { it })) },
        )
    }
}
