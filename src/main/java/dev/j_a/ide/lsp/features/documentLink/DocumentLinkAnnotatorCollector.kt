/*
 * Asks each language server configured for one document for its document links and groups the
 * non-empty answers by configuration id. The servers are queried one after another inside the
 * suspend call, and the result is wrapped with the input's document identifier.
 */
package dev.j_a.ide.lsp.features.documentLink

import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.DocumentLinkParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/** Collects LSP4J [DocumentLink] results for a document. */
internal class DocumentLinkAnnotatorCollector(
    val annotatorInput: DocumentLinkAnnotatorInput,
    private val documentIdentifier: VersionedTextDocumentIdentifier,
) {

    /** Collects the [DocumentLink] data for the [annotatorInput]. */
    suspend fun collect(): DocumentLinkAnnotatorData {
        // Ids whose server configuration can't be found are dropped, and a repeated id keeps its
        // last non-empty response in the map.
        val results =
            annotatorInput.configurations
                .mapNotNull { configurationId: LanguageServerConfigurationId ->
                    val serverConfiguration =
                        LanguageServerManager.getInstance(annotatorInput.project)
                            .findServerConfiguration(configurationId)
                            ?: return@mapNotNull null
                    // The request uses the versioned identifier passed to the constructor.
                    val documentLinksResponse: List<DocumentLink>? =
                        serverConfiguration.sendRequestAsync { server ->
                            server.textDocumentService.documentLink(
                                DocumentLinkParams(documentIdentifier)
                            )
                        }
                    // A null or empty response leaves that server out, so an input with no servers
                    // or no links yields an empty map.
                    if (documentLinksResponse?.isNotEmpty() == true) {
                        configurationId to documentLinksResponse
                    } else {
                        null
                    }
                }
                .toMap()
        return DocumentLinkAnnotatorData(annotatorInput.documentIdentifier, results)
    }

}
