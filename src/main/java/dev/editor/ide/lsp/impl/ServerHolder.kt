/*
 * Keeps together what a started server leaves behind: its suspending connection, the capabilities
 * from its initialize answer, its process, and its watched-file appliers.
 */
package dev.editor.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.features.documentSynchronization.SendDidChangeWatchedFilesChangeApplier
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap

/** A started server: its connection, what it announced and its process. */
internal class ServerHolder<T : LanguageServer>(
    val server: SuspendingIdeLanguageServer,
    val capabilities: ServerCapabilities,
    val process: Process,
) {
    /**
     * A concurrent map, because registrations add to it from coroutines on several threads.
     */
    val watchedFiles = ConcurrentHashMap<String, SendDidChangeWatchedFilesChangeApplier>()
}
