// IntelliJ Platform stand-in: write commands (no undo history).
package com.intellij.openapi.command

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WriteCommandAction {
    /**
     * Runs on the caller's thread without write lock or undo.
     */
    @JvmStatic
    fun runWriteCommandAction(project: Project?, runnable: Runnable) = runnable.run()
}

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T = withContext(Dispatchers.EDT) { action() }
