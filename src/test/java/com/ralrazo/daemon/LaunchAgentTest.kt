/*
 * Renders a plist and reads its string elements back with the JDK XML parser. Then it installs,
 * reinstalls and uninstalls a LaunchAgent in a temporary directory, checking the plist file, the
 * loaded state and the running process.
 */
package com.ralrazo.daemon

import java.io.File
import java.io.IOException
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.xml.sax.InputSource

/** Runs against the launchctl stand-in in stubs/, which Surefire puts first on PATH. */
class LaunchAgentTest {
    @TempDir
    lateinit var directory: File

    @Test
    fun `the plist holds the label, the program and its arguments in order, escaped`() {
        // The & and < in these values must come back unchanged after escaping and parsing.
        val paths = DaemonPaths("/state/a&b", "/tmp/a.sock")
        val plist = LaunchAgentPlist.render("com.example.sync", "/opt/<bin>/daemon", paths, "/tmp/err.log")
        val strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(InputSource(StringReader(plist)))
            .getElementsByTagName("string")
            .let { nodes -> (0 until nodes.length).map { nodes.item(it).textContent } }
        // The label comes first, then the program and its arguments in order, and the standard
        // error path last.
        assertEquals(
            listOf("com.example.sync", "/opt/<bin>/daemon", "--state", "/state/a&b", "--socket", "/tmp/a.sock", "/tmp/err.log"),
            strings,
        )
    }

    @Test
    fun `install starts the agent, a second install replaces it, uninstall stops it`() {
        val program = File(directory, "agent").apply {
            // The program sleeps, so a live pid is there to compare across installs.
            writeText("#!/bin/sh\nexec sleep 60\n")
            setExecutable(true)
        }
        val agent = LaunchAgent("com.ralrazo.daemon.test", launchAgentsDirectory = directory)
        val paths = DaemonPaths(directory.path, "$directory/agent.sock")

        agent.install(program.path, paths)
        assertTrue(agent.plistFile.exists())
        assertTrue(agent.isLoaded())
        val first = agent.runningPid()!!
        agent.install(program.path, paths)
        val second = agent.runningPid()!!
        // A new pid shows that the second install replaced the first process.
        assertNotEquals(first, second)

        agent.uninstall()
        assertFalse(agent.isLoaded())
        assertFalse(agent.plistFile.exists())
        // Gone, or a zombie: nothing may reap a process whose parent, the stand-in, has exited.
        val processState = File("/proc/$second/stat").takeIf { it.exists() }?.readText()?.substringAfterLast(") ")?.first()
        // The text after the last ") " in /proc stat begins with the one-letter process state; a
        // missing file means the process is gone.
        assertTrue(processState == null || processState == 'Z')
        // Installing a program that does not exist throws IOException.
        assertThrows<IOException> { agent.install("$directory/missing", paths) }
    }
}
