/*
 * Tells a language server that a document was closed by sending textDocument/didClose, with the
 * stored document URI turned into an identifier.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

internal class DidCloseDocumentNotifier(
    private val uri: DocumentUri
) {
    suspend fun notify(server: SuspendingLanguageServer<out LanguageServer>) {
        // Only the URI identifies the closed document; no version or text is sent.
        server.textDocumentService.didClose(
            DidCloseTextDocumentParams(uri.asIdentifier())
        )
    }
}
