/*
 * ControlHandler turns control requests into responses. handleLine decodes one JSON line, handle
 * dispatches on the op string, and the response is encoded back to a line. Built-in ops act on the
 * runtime directly, while any other op is looked up in the spec's command map and given the
 * request payload. Both layers rethrow cancellation so that coroutine cancellation still
 * propagates.
 */
package com.ralrazo.daemon

import java.util.concurrent.CancellationException

/**
 * What a control server does with a [ControlRequest]: query, pause, stop, or
 * forward an operation to the app.
 */
class ControlHandler(
    private val spec: DaemonSpec,
    private val runtime: DaemonRuntime,
    private val onStop: () -> Unit,
) {
    /**
     * Built-in branches are matched first, so a spec command keyed by a built-in name is never
     * reached.
     */
    suspend fun handle(request: ControlRequest): ControlResponse =
        when (request.op) {
            ControlOp.STATUS -> ControlResponse(ok = true, status = runtime.status())
            ControlOp.PAUSE -> {
                runtime.pause()
                // Status is read after pausing, so the response shows the new state.
                ControlResponse(ok = true, status = runtime.status())
            }
            ControlOp.RESUME -> {
                runtime.resume()
                ControlResponse(ok = true, status = runtime.status())
            }
            ControlOp.RUN -> {
                // A missing job is rejected before the runtime is asked; requestRun returning
                // false is reported as an unknown name.
                val job = request.job
                if (job == null) {
                    ControlResponse(ok = false, error = "run needs a job")
                } else if (runtime.requestRun(job)) {
                    ControlResponse(ok = true)
                } else {
                    ControlResponse(ok = false, error = "no job named $job")
                }
            }
            ControlOp.STOP -> {
                onStop()
                ControlResponse(ok = true)
            }
            else -> {
                // The return exits handle itself with this response.
                val command = spec.commands[request.op]
                    ?: return ControlResponse(ok = false, error = "unknown op ${request.op}")
                // Only failures of spec-defined commands become error responses.
                try {
                    ControlResponse(ok = true, payload = command(request.payload))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // Falls back to the exception's class name when it has no message.
                    ControlResponse(ok = false, error = e.message ?: e::class.simpleName)
                }
            }
        }

    suspend fun handleLine(line: String): String {
        val response = try {
            // Any non-cancellation Exception here, whether from decoding or from runtime calls
            // inside handle, is reported as malformed.
            handle(controlJson.decodeFromString<ControlRequest>(line))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ControlResponse(ok = false, error = "malformed request")
        }
        return controlJson.encodeToString(response)
    }
}
