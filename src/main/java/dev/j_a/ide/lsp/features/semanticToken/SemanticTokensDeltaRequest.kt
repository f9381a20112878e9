/*
 * Sends a semantic-tokens delta request for one document, relative to the result id of an earlier
 * response.
 */
package dev.j_a.ide.lsp.features.semanticToken

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class SemanticTokensDeltaRequest(
    private val identifier: TextDocumentIdentifier,
    private val previousResultId: String
) {

    /**
     * The server answers either with full tokens (left) or with edits against previousResultId
     * (right); a null result is returned unchanged.
     */
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): Either<SemanticTokens, SemanticTokensDelta>? {
        val params = SemanticTokensDeltaParams(this.identifier, this.previousResultId)
        return server.textDocumentService.semanticTokensFullDelta(params)
    }
}
