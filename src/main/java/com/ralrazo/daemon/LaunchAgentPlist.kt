package com.ralrazo.daemon

/**
 * The launchd property list [LaunchAgent.install] writes: the agent's label, the program
 * with its daemon arguments, started at load.
 */
internal object LaunchAgentPlist {
    fun render(id: String, program: String, paths: DaemonPaths, standardErrorPath: String?): String {
        // The program comes first, then its daemon arguments, each as its own string element.
        val arguments = (listOf(program) + DaemonArguments.of(paths))
            .joinToString(separator = "") { "\n        <string>${escape(it)}</string>" }
        // launchd sends standard error nowhere unless the plist names a file.
        val standardError = standardErrorPath?.let {
            "\n    <key>StandardErrorPath</key>\n    <string>${escape(it)}</string>"
        } ?: ""
        return """
            |<?xml version="1.0" encoding="UTF-8"?>
            |<plist version="1.0">
            |<dict>
            |    <key>Label</key>
            |    <string>${escape(id)}</string>
            |    <key>ProgramArguments</key>
            |    <array>$arguments
            |    </array>
            |    <key>RunAtLoad</key>
            |    <true/>$standardError
            |</dict>
            |</plist>
            |""".trimMargin()
    }

    /**
     * & is replaced first so the entities added after it are not escaped again: "a&<" becomes
     * "a&amp;&lt;". Quotes stay, as values appear only as element text.
     */
    private fun escape(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
