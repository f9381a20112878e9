// IntelliJ Platform stand-in: a modal progress; the EDT serves its events while the action runs.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.awt.Toolkit

/**
 * Shows no dialog and ignores the title.
 */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    val result = CoroutineScope(Dispatchers.Default).async {
        try {
            action()
        } finally {
            loop.exit()
        }
    }
    loop.enter()
    return runBlocking { result.await() }
}
