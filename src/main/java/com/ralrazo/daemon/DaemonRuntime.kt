package com.ralrazo.daemon

import dev.diagnostics.Diagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Interprets a [DaemonSpec]: wires triggers to jobs, runs them — at most one
 * execution per job at a time — and retains enough state to answer
 * [status]. Passive by design: nothing starts until [start].
 *
 * Guarantees:
 *  - A job never runs concurrently with itself. Overlapping requests
 *    coalesce into one conflated request, so "run once per X" triggers
 *    (e.g. PathChanged) can never pile up behind a slow job.
 *  - [pause] stops dispatch only; runs already in flight finish, and any
 *    obligation already collected for a job is still delivered once it
 *    becomes current. Obligations are conserved; intents may be superseded.
 *
 * @param watch watches a filesystem path and calls the callback on change;
 *   returns a stop function. The default watches nothing — PathChanged
 *   triggers are inert unless a watcher is supplied.
 * @param pid reported in [status]; unrelated to scheduling.
 */
@Suppress("TooGenericExceptionCaught") // contract: a crashing job is retained failure state, never a process crash
class DaemonRuntime(
    private val spec: DaemonSpec,
    private val scope: CoroutineScope,
    internal val now: () -> Long,
    private val watch: (path: String, onChange: () -> Unit) -> () -> Unit = { _, _ -> { /* no-op */ } },
    private val pid: Int = 0,
) {
    // Taken once at construction, not at start(), so a runtime built well before start() reports
    // the earlier time.
    private val startedAt: Long = now()
    private val paused = MutableStateFlow(false)
    // Keyed by job name; if two jobs share a name, associate keeps only the last one.
    private val slots: Map<String, Slot> = spec.jobs.associate { it.name to Slot(it) }
    private val stopWatching = mutableListOf<() -> Unit>()
    private val launched = mutableListOf<Job>()

    fun start() {
        for (slot in slots.values) {
            launched += scope.launch { slot.loop() }
            for (trigger in slot.job.triggers) {
                when (trigger) {
                    // AtStart requests sit in the conflated channel until loop() takes them; a
                    // later request before then replaces this one.
                    Trigger.AtStart -> slot.request(RunReason.Start)
                    is Trigger.Every -> launched += scope.launch {
                        // Until the first tick, nextRunAt reports the end of the initial delay.
                        slot.nextRunAt = now() + trigger.initialDelay.inWholeMilliseconds
                        delay(trigger.initialDelay)
                        while (true) {
                            // nextRunAt is set before the request, so status() shows the upcoming
                            // tick even while the current run is still going.
                            slot.nextRunAt = now() + trigger.interval.inWholeMilliseconds
                            slot.request(RunReason.Schedule)
                            delay(trigger.interval)
                        }
                    }
                    is Trigger.PathChanged -> {
                        // Conflated: an edit storm collapses to one pending
                        // request, then settles to one run after `settle` of
                        // quiet.
                        val changes = Channel<Unit>(Channel.CONFLATED)
                        stopWatching += watch(trigger.path) { changes.trySend(Unit) }
                        launched += scope.launch {
                            // The watcher callback only fills the conflated channel; this loop
                            // turns each burst of changes into at most one request.
                            for (ignored in changes) {
                                // Each change received within settle restarts the wait, so a
                                // steady stream of edits delays the request until settle passes
                                // with no change.
                                while (withTimeoutOrNull(trigger.settle) { changes.receive() } != null) {
                                    // quiet period not yet reached — restart it
                                }
                                slot.request(RunReason.PathChanged)
                            }
                        }
                    }
                }
            }
        }
        Diagnostics.debug(DaemonTags.Daemon) { "${spec.id} started with ${slots.size} job(s)" }
    }

    fun stop() {
        // A failing stop function is swallowed so the remaining watchers are still stopped and
        // launched jobs still cancelled.
        stopWatching.forEach { runCatching { it() } }
        stopWatching.clear()
        launched.forEach { it.cancel() }
        launched.clear()
    }

    /** Request an immediate extra run. `false` when the job isn't declared. */
    fun requestRun(job: String): Boolean {
        // Unknown names return false and queue nothing.
        val slot = slots[job] ?: return false
        slot.request(RunReason.Requested)
        return true
    }

    fun pause() { paused.value = true }

    fun resume() { paused.value = false }

    fun status(): DaemonStatus =
        DaemonStatus(
            id = spec.id,
            displayName = spec.displayName,
            pid = pid,
            startedAtMillis = startedAt,
            paused = paused.value,
            jobs = slots.values.map { it.status() },
        )

    private inner class Slot(val job: DaemonJob) {
        /** Conflated: overlapping requests are one pending request, never a backlog. */
        private val requests = Channel<RunReason>(Channel.CONFLATED)
        // These fields are written by loop() and read by status() without locking.
        private var running = false
        private var runs = 0
        private var failures = 0
        private var lastStartedAt: Long? = null
        private var lastFinishedAt: Long? = null
        private var lastError: String? = null
        var nextRunAt: Long? = null

        fun request(reason: RunReason) { requests.trySend(reason) }

        suspend fun loop() {
            for (reason in requests) {
                // Pause blocks *dispatch*; a run already in flight finished
                // before a request can be taken, a queued request waits here.
                paused.first { !it }
                // A request arriving while we blocked in pause was served by
                // this very run — collect it so it can't start a duplicate
                // run on top of the one this request is about to trigger.
                requests.tryReceive()
                running = true
                lastStartedAt = now()
                var failure: Throwable? = null
                try {
                    job.run(JobContext(reason))
                } catch (e: CancellationException) {
                    running = false
                    lastFinishedAt = now()
                    throw e
                } catch (e: Throwable) {
                    failure = e
                }
                running = false
                lastFinishedAt = now()
                // runs counts every finished run, failed or not, so failures is never greater than
                // runs.
                runs++
                lastError = failure?.let { "${it::class.simpleName}: ${it.message}" }
                if (failure != null) {
                    failures++
                    Diagnostics.warning(
                        DaemonTags.Daemon,
                        filterTag = job.name,
                        throwable = failure,
                    ) { "${job.name} failed (${reason.name})" }
                }
            }
        }

        fun status(): JobStatus =
            JobStatus(
                name = job.name,
                running = running,
                runs = runs,
                failures = failures,
                lastStartedAtMillis = lastStartedAt,
                lastFinishedAtMillis = lastFinishedAt,
                lastError = lastError,
                nextRunAtMillis = nextRunAt,
            )
    }
}
