package com.ralrazo.daemon

import dev.diagnostics.Diagnostics
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.ClosedWatchServiceException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * The start of a daemon binary: `main` calls [run] with its spec and arguments and exits
 * with what it returns. The daemon serves its control socket until `stop`.
 */
object DaemonMain {
    /**
     * Returns USAGE after printing the parse message for bad arguments. It returns SOFTWARE after
     * logging when serving throws, and CLEAN once a stop has ended serving.
     */
    fun run(spec: DaemonSpec, args: Array<String>): Int {
        val paths = try {
            DaemonArguments.parse(args.toList())
        } catch (e: IllegalArgumentException) {
            System.err.println(e.message)
            return DaemonExit.USAGE
        }
        return try {
            serve(spec, paths)
            DaemonExit.CLEAN
        } catch (e: Exception) {
            Diagnostics.warning(DaemonTags.Daemon, throwable = e) { "${spec.id} failed" }
            DaemonExit.SOFTWARE
        }
    }

    private fun serve(spec: DaemonSpec, paths: DaemonPaths) {
        Files.createDirectories(Path.of(paths.stateDirectory))
        val socket = Path.of(paths.socketPath)
        // A daemon that was killed leaves its socket file behind, and binding over it fails.
        Files.deleteIfExists(socket)
        // The old socket file is deleted first, so this fresh channel can bind the same path.
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        // Jobs run on their own threads, so a slow job never holds up a reply.
        val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val stopAsked = AtomicBoolean()
        val runtime = DaemonRuntime(
            spec = spec,
            scope = jobs,
            now = System::currentTimeMillis,
            watch = ::watchPath,
            pid = ProcessHandle.current().pid().toInt(),
        )
        val handler = ControlHandler(spec, runtime, onStop = { stopAsked.set(true) })
        try {
            // Binding comes before runtime.start, so no job runs when the socket cannot be bound;
            // that exception reaches run as SOFTWARE.
            server.bind(UnixDomainSocketAddress.of(socket))
            runtime.start()
            // The loop ends only when accept throws, normally with ClosedChannelException once
            // answer closes the server.
            while (true) {
                val connection = server.accept()
                // One thread per connection; isDaemon keeps a client that never hangs up from
                // holding the JVM open.
                thread(isDaemon = true) { answer(connection, handler, stopAsked, server) }
            }
        } catch (e: ClosedChannelException) {
            // Only a stop closes the server, once its reply has been written.
        } finally {
            // The socket file is deleted last, after jobs and server are shut, so its absence
            // means the daemon is gone.
            runtime.stop()
            jobs.cancel()
            server.close()
            Files.deleteIfExists(socket)
        }
    }

    /** Answers each line of one connection; after the reply to `stop`, closes the [server]. */
    private fun answer(
        connection: SocketChannel,
        handler: ControlHandler,
        stopAsked: AtomicBoolean,
        server: ServerSocketChannel,
    ) = connection.use {
        val replies = Channels.newWriter(connection, Charsets.UTF_8)
        Channels.newReader(connection, Charsets.UTF_8).buffered().forEachLine { line ->
            replies.write(runBlocking { handler.handleLine(line) } + "\n")
            replies.flush()
            // The server is closed only after the reply is flushed, so the stop caller still gets
            // its answer.
            if (stopAsked.get()) server.close()
        }
    }

    /**
     * Calls [onChange] on each change to [path], a file (watched through its directory) or a
     * directory, until the returned function is called.
     */
    internal fun watchPath(path: String, onChange: () -> Unit): () -> Unit {
        val target = Path.of(path).toAbsolutePath()
        // A path that does not exist is not a directory, so its parent is registered.
        val directory = if (Files.isDirectory(target)) target else target.parent
        val service = directory.fileSystem.newWatchService()
        directory.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE)
        thread(isDaemon = true, name = "watch $path") {
            try {
                while (true) {
                    val key = service.take()
                    val events = key.pollEvents()
                    // Event contexts are names relative to the directory, hence the compare with
                    // fileName; for a watched directory any event counts.
                    if (directory == target || events.any { it.context() == target.fileName }) onChange()
                    // Without reset the key gets no further events.
                    key.reset()
                }
            } catch (e: ClosedWatchServiceException) {
                // stopped
            }
        }
        // Closing the service makes take throw ClosedWatchServiceException, which ends the watch
        // thread.
        return { service.close() }
    }
}
