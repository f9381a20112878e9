// IntelliJ Platform stand-in: progress; nothing is cancelled here.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

object ProgressManager {
    @JvmStatic
    fun checkCanceled() {}
}

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
