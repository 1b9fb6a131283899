package com.ralrazo.daemon

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Installs and controls a per-user launchd agent.
 */
class LaunchAgent(
    val id: String,
    private val launchAgentsDirectory: File =
        File(System.getProperty("user.home"), "Library/LaunchAgents"),
) {
    /**
     * Runs id -u once, on first use, giving the per-user GUI domain, for example gui/501.
     */
    private val domain: String by lazy { "gui/${run("id", "-u").output.trim()}" }

    val plistFile: File
        get() = File(launchAgentsDirectory, "$id.plist")

    fun install(program: String, paths: DaemonPaths, standardErrorPath: String? = null) {
        launchAgentsDirectory.mkdirs()
        plistFile.writeText(LaunchAgentPlist.render(id, program, paths, standardErrorPath))

        // Unload any previously loaded instance first. Nothing is loaded on the
        // first install, so a failure here is ignored.
        launchctl("bootout", "$domain/$id")

        // Bootstrap follows bootout so the rewritten plist is the one launchd loads.
        val bootstrap = launchctl("bootstrap", domain, plistFile.path)
        if (bootstrap.exitCode != 0) {
            throw IOException(
                "launchctl bootstrap $id failed (${bootstrap.exitCode}): ${bootstrap.output}"
            )
        }
    }

    /** Stops the job and removes its plist. A no-op when it was never installed. */
    fun uninstall() {
        launchctl("bootout", "$domain/$id")
        plistFile.delete()
    }

    /** Whether launchd currently has this job loaded. */
    fun isLoaded(): Boolean = launchctl("print", "$domain/$id").exitCode == 0

    /** The pid of this job's running instance, or null when it is not running. */
    fun runningPid(): Int? {
        val printed = launchctl("print", "$domain/$id")
        if (printed.exitCode != 0) return null
        return PID.find(printed.output)?.groupValues?.get(1)?.toIntOrNull()
    }

    private fun launchctl(vararg args: String): Result = run("launchctl", *args)

    private fun run(vararg command: String): Result {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        // Reads all output before waiting, so a chatty child cannot fill the pipe and stall; the
        // timeout only starts once output ends.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw IOException("${command.joinToString(" ")} timed out")
        }
        return Result(process.exitValue(), output)
    }

    private class Result(val exitCode: Int, val output: String)

    private companion object {
        /**
         * Matches an indented "pid = N" line of launchctl print; no match means the job is loaded
         * but not running.
         */
        val PID = Regex("""\n\s*pid = (\d+)""")
    }
}
