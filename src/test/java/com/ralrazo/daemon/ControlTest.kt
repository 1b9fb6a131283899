/*
 * Feeds ControlHandler raw JSON lines over a runtime started in the test's virtual time, covering
 * the built-in ops, the spec's own commands and malformed input. Replies are decoded with the same
 * controlJson the handler writes, so most checks compare ControlResponse values, and a few compare
 * the exact line where the compact encoding matters. The last test puts DaemonControlClient in
 * front of the handler through its exchange function, so no socket is involved.
 */
package com.ralrazo.daemon

import java.io.IOException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

@OptIn(ExperimentalCoroutinesApi::class)
class ControlTest {
    /**
     * Set by the handler's onStop callback, so the stop check can see the callback fired.
     */
    private var stopped = false

    private fun TestScope.handler(): ControlHandler {
        val spec = DaemonSpec(
            id = "com.example.test",
            displayName = "Test",
            jobs = listOf(testJob("sync")),
            commands = mapOf("echo" to { it }, "fail" to { error("no disk") }),
        )
        // backgroundScope is cancelled when runTest ends, so jobs the runtime launches don't hold
        // the test open; now reads virtual time.
        val runtime = DaemonRuntime(spec, backgroundScope, now = { currentTime }).also { it.start() }
        return ControlHandler(spec, runtime, onStop = { stopped = true })
    }

    private suspend fun ControlHandler.reply(line: String) =
        controlJson.decodeFromString(ControlResponse.serializer(), handleLine(line))

    @Test
    fun `answers the built-in ops`() = runTest {
        val handler = handler()
        assertEquals(listOf("sync"), handler.reply("""{"op":"status"}""").status?.jobs?.map { it.name })
        assertEquals(true, handler.reply("""{"op":"pause"}""").status?.paused)
        assertEquals(false, handler.reply("""{"op":"resume"}""").status?.paused)
        assertEquals(ControlResponse(ok = true), handler.reply("""{"op":"run","job":"sync"}"""))
        assertEquals("no job named nope", handler.reply("""{"op":"run","job":"nope"}""").error)
        assertEquals("run needs a job", handler.reply("""{"op":"run"}""").error)
        // Compared as a raw line because the stop reply carries only ok.
        assertEquals("""{"ok":true}""", handler.handleLine("""{"op":"stop"}"""))
        assertTrue(stopped)
    }

    @Test
    fun `answers spec commands and bad requests`() = runTest {
        val handler = handler()
        assertEquals("""{"ok":true,"payload":"hi"}""", handler.handleLine("""{"op":"echo","payload":"hi"}"""))
        // A command that throws becomes a refusal whose error is the exception's message.
        assertEquals(ControlResponse(ok = false, error = "no disk"), handler.reply("""{"op":"fail"}"""))
        assertEquals("unknown op nope", handler.reply("""{"op":"nope"}""").error)
        assertEquals("malformed request", handler.reply("not json").error)
    }

    @Test
    fun `the client carries verbs to the handler and throws on refusal`() = runTest {
        val handler = handler()
        // runBlocking bridges the client's blocking exchange to the suspending handleLine.
        val client = DaemonControlClient(exchange = { line -> runBlocking { handler.handleLine(line) } })
        assertTrue(client.pause().paused)
        assertEquals("hi", client.command("echo", "hi"))
        assertEquals("no job named nope", assertThrows<DaemonControlException> { client.run("nope") }.message)
        // An IOException from the exchange makes statusOrNull give null instead of throwing.
        assertNull(DaemonControlClient(exchange = { throw IOException("no daemon") }).statusOrNull())
    }
}
