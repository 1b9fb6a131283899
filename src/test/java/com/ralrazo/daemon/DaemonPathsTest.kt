/*
 * Checks that DaemonPaths places state and socket under the given roots by daemon id, that
 * DaemonArguments round-trips them, and that a socket path's length counts UTF-8 bytes.
 */
package com.ralrazo.daemon

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DaemonPathsTest {
    @Test
    fun `arguments read back the paths they were made from`() {
        // Trailing slashes on both roots are not doubled in the results.
        val paths = DaemonPaths.forDaemon("/Users/me/Library/Application Support/", "/tmp/", "com.example.sync")
        assertEquals("/Users/me/Library/Application Support/Daemons/com.example.sync", paths.stateDirectory)
        assertEquals("/tmp/com.example.sync.sock", paths.socketPath)

        val parsed = DaemonArguments.parse(DaemonArguments.of(paths))
        assertEquals(paths.stateDirectory, parsed.stateDirectory)
        assertEquals(paths.socketPath, parsed.socketPath)
        // A --socket with no value after it is refused.
        assertThrows<IllegalArgumentException> { DaemonArguments.parse(listOf("--state", "/state", "--socket")) }
    }

    @Test
    fun `a socket path is limited in UTF-8 bytes`() {
        // A 103-byte path is accepted.
        DaemonPaths("/state", "/" + "a".repeat(102))
        // 53 characters, but 105 bytes.
        assertThrows<IllegalArgumentException> { DaemonPaths("/state", "/" + "é".repeat(52)) }
    }
}
