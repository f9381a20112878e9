// IntelliJ Platform stand-in: checks of the calling thread; the EDT is the AWT event thread; no read lock.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
    @JvmStatic
    fun assertEventDispatchThread() = check(EventQueue.isDispatchThread()) { "Access is allowed from the EDT only" }

    @JvmStatic
    fun assertBackgroundThread() = check(!EventQueue.isDispatchThread()) { "Access from the EDT is not allowed" }

    @JvmStatic
    fun assertReadAccess() {}
}
