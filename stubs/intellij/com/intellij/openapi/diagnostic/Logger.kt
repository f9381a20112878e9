// IntelliJ Platform stand-in: the log, and HostOutput, which prints and keeps what the host shows.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CopyOnWriteArrayList

object HostOutput {
    val lines: MutableList<String> = CopyOnWriteArrayList()

    fun show(line: String) {
        println(line)
        lines += line
    }

    /** Waits until a line that [predicate] accepts is shown, and returns it. */
    fun await(timeoutMillis: Long = 10_000, predicate: (String) -> Boolean): String {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            lines.firstOrNull(predicate)?.let { return it }
            check(System.currentTimeMillis() < deadline) { "nothing shown in time" }
            Thread.sleep(20)
        }
    }
}

class Logger(private val category: String) {
    fun info(message: String) = HostOutput.show("INFO [$category] $message")

    fun warn(message: String, t: Throwable? = null) = HostOutput.show("WARN [$category] $message" + (t?.let { ": $it" } ?: ""))

    companion object {
        // Simple name here; the platform uses "#" plus the qualified name.
        @JvmStatic
        fun getInstance(category: Class<*>) = Logger(category.simpleName)
    }
}
