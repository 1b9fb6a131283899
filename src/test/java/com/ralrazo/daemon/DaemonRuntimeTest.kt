/*
 * Runs DaemonRuntime in virtual time with a watcher that only records each onChange callback.
 * Tests fire path changes by hand and step the clock with runCurrent and advanceTimeBy. Together
 * they cover triggers, pausing, failure counts and the coalescing of run requests.
 */
package com.ralrazo.daemon

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalCoroutinesApi::class)
class DaemonRuntimeTest {
    /**
     * Each callback the runtime registers through watch lands here; the trigger test expects
     * exactly one.
     */
    private val changeCallbacks = mutableListOf<() -> Unit>()

    /** A started runtime in virtual time, whose path watcher is [changeCallbacks]. */
    private fun TestScope.started(vararg jobs: DaemonJob) = DaemonRuntime(
        spec = DaemonSpec("com.example.test", "Test", jobs.toList()),
        scope = backgroundScope,
        now = { currentTime },
        watch = { _, onChange -> changeCallbacks += onChange; {} },
    ).also { it.start() }

    private fun DaemonRuntime.job(name: String) = status().jobs.single { it.name == name }

    @Test
    fun `runs jobs on their triggers`() = runTest {
        val runtime = started(
            testJob("start", Trigger.AtStart),
            testJob("tick", Trigger.Every(interval = 10.seconds, initialDelay = 5.seconds)),
            testJob("watch", Trigger.PathChanged(path = "/watched", settle = 1.seconds)),
        )
        runCurrent()
        assertEquals(1, runtime.job("start").runs)
        assertEquals(0, runtime.job("tick").runs)
        // The clock starts at 0, so with a 5 s initialDelay the first tick is due at 5000.
        assertEquals(5_000L, runtime.job("tick").nextRunAtMillis)

        // Stepping 1 ms past 5000 lets the tick run, and the next one is then due at 5000 + 10000
        // = 15000.
        advanceTimeBy(5_001)
        assertEquals(1, runtime.job("tick").runs)
        assertEquals(15_000L, runtime.job("tick").nextRunAtMillis)
        advanceTimeBy(10_000)
        assertEquals(2, runtime.job("tick").runs)

        // A second change within settle restarts the quiet period; the burst gives one run.
        changeCallbacks.single()()
        advanceTimeBy(500)
        changeCallbacks.single()()
        // Changes at 15001 and 15501 push the run to 16501: at 16401 nothing has run, and by 16601
        // it has.
        advanceTimeBy(900)
        assertEquals(0, runtime.job("watch").runs)
        advanceTimeBy(200)
        assertEquals(1, runtime.job("watch").runs)
        assertEquals(1, runtime.job("start").runs)
    }

    @Test
    fun `a requested run waits out a pause`() = runTest {
        val runtime = started(testJob("sync"))
        assertFalse(runtime.requestRun("missing"))
        runtime.pause()
        // A known job is accepted while paused, but its run is held until resume.
        assertTrue(runtime.requestRun("sync"))
        runCurrent()
        assertEquals(0, runtime.job("sync").runs)

        runtime.resume()
        runCurrent()
        assertEquals(1, runtime.job("sync").runs)
        assertFalse(runtime.status().paused)
    }

    @Test
    fun `a failing job is counted with its error`() = runTest {
        val runtime = started(testJob("broken") { error("disk full") })
        runtime.requestRun("broken")
        runCurrent()
        val status = runtime.job("broken")
        assertEquals(1, status.failures)
        // lastError is the exception's simple class name, then its message.
        assertEquals("IllegalStateException: disk full", status.lastError)
    }

    @Test
    fun `requests while a job runs coalesce into one more run`() = runTest {
        val runtime = started(testJob("slow") { delay(10.seconds) })
        runtime.requestRun("slow")
        runCurrent()
        assertTrue(runtime.job("slow").running)
        runtime.requestRun("slow")
        runtime.requestRun("slow")
        // The first run ends at 10 s, and the two queued requests give one more run: 2 by 30 s,
        // not 3.
        advanceTimeBy(30_000)
        assertEquals(2, runtime.job("slow").runs)
    }
}
