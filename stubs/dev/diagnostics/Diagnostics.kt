// Stand-in for the dev.diagnostics logging library, which no registry serves: only what this
// project calls, writing each entry to standard error.
package dev.diagnostics

/** A named source of log entries. */
interface LogTag {
    val tag: String
}

/** Writes log entries, with the throwable's stack trace when there is one, to standard error. */
object Diagnostics {
    fun debug(tag: LogTag, message: () -> String) =
        write("DEBUG", tag, filterTag = null, throwable = null, message)

    fun warning(
        tag: LogTag,
        filterTag: String? = null,
        throwable: Throwable? = null,
        message: () -> String,
    ) = write("WARNING", tag, filterTag, throwable, message)

    private fun write(
        level: String,
        tag: LogTag,
        filterTag: String?,
        throwable: Throwable?,
        message: () -> String,
    ) {
        val tags = listOfNotNull(tag.tag, filterTag).joinToString("/")
        System.err.println("$level [$tags] ${message()}")
        throwable?.printStackTrace()
    }
}
