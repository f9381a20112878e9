/*
 * Forwards prebuilt save parameters to a language server's didSave notification, so the caller
 * decides what the params carry.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

internal class SaveDocumentNotifier(
    private val params: DidSaveTextDocumentParams
) {
    suspend fun notify(server: SuspendingLanguageServer<out LanguageServer>) {
        server.textDocumentService.didSave(params)
    }
}
