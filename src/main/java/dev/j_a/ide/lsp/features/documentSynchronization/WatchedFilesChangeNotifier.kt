/*
 * Reports file system events to a language server as one workspace/didChangeWatchedFiles
 * notification, sending every event from the given list in a single message.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.services.LanguageServer

internal class WatchedFilesChangeNotifier(
    private val changes: List<FileEvent>
) {
    suspend fun notify(server: SuspendingLanguageServer<out LanguageServer>) {
        server.workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(changes))
    }
}
