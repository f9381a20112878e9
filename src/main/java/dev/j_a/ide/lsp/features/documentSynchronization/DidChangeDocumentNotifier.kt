/*
 * Sends a textDocument/didChange notification to a language server, wrapping the versioned
 * document identifier and the list of content change events supplied at construction into one
 * params object.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class DidChangeDocumentNotifier(
    private val identifier: VersionedTextDocumentIdentifier,
    private val changes: List<TextDocumentContentChangeEvent>
) {
    suspend fun notify(server: SuspendingLanguageServer<out LanguageServer>) {
        // The server gets the change events in the order the list holds them, tagged with the
        // identifier's version.
        server.textDocumentService.didChange(
            DidChangeTextDocumentParams(identifier, changes)
        )
    }
}
