/*
 * Requests the complete semantic tokens of one document from the server, passing a null result
 * through unchanged.
 */
package dev.j_a.ide.lsp.features.semanticToken

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

internal class SemanticTokensRequest(
    private val identifier: TextDocumentIdentifier
) {

    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): SemanticTokens? {
        // Only the identifier is sent, so the reply holds all tokens, not a delta.
        val params = SemanticTokensParams(this.identifier)
        return server.textDocumentService.semanticTokensFull(params)
    }
}
