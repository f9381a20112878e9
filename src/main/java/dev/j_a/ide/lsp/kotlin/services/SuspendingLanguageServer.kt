/*
 * Wraps lsp4j's text-document and workspace services so coroutines can await answers. Every
 * request hands its parameter and a block that starts the lsp4j call to LanguageServices.request.
 * The request returns the answer, or null in its place. Notifications call lsp4j directly and
 * return without waiting for any answer. SuspendingLanguageServer ties both wrappers to the
 * underlying server, which languageServer() returns.
 */
package dev.j_a.ide.lsp.kotlin.services

import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentLinkParams
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/** A language server whose requests suspend until it answers. */
interface SuspendingLanguageServer<T : LanguageServer> {
    val textDocumentService: SuspendingTextDocumentService

    val workspaceService: SuspendingWorkspaceService

    fun languageServer(): T
}

/** The text document requests of [service], sent through [services], and its notifications. */
class SuspendingTextDocumentService(private val services: LanguageServices, private val service: TextDocumentService) {
    /**
     * Each request method returns the lsp4j future's value type, made nullable by
     * LanguageServices.request.
     */
    suspend fun codeLens(params: CodeLensParams) = services.request(params) { service.codeLens(params) }

    /**
     * Takes a lens that codeLens returned and asks the server to fill in its command.
     */
    suspend fun codeLensResolve(codeLens: CodeLens) = services.request(codeLens) { service.resolveCodeLens(codeLens) }

    suspend fun documentLink(params: DocumentLinkParams) = services.request(params) { service.documentLink(params) }

    suspend fun references(params: ReferenceParams) = services.request(params) { service.references(params) }

    suspend fun selectionRange(params: SelectionRangeParams) = services.request(params) { service.selectionRange(params) }

    /**
     * Asks for the whole token set of a document.
     */
    suspend fun semanticTokensFull(params: SemanticTokensParams) = services.request(params) { service.semanticTokensFull(params) }

    /**
     * Asks for changes against a previous result id; lsp4j types the answer as either a whole
     * token set or a list of edits.
     */
    suspend fun semanticTokensFullDelta(params: SemanticTokensDeltaParams) = services.request(params) { service.semanticTokensFullDelta(params) }

    suspend fun prepareRename(params: PrepareRenameParams) = services.request(params) { service.prepareRename(params) }

    suspend fun rename(params: RenameParams) = services.request(params) { service.rename(params) }

    suspend fun linkedEditingRange(params: LinkedEditingRangeParams) = services.request(params) { service.linkedEditingRange(params) }

    /**
     * The notification methods return what lsp4j returns, with no answer to wait for.
     */
    fun didOpen(params: DidOpenTextDocumentParams) = service.didOpen(params)

    fun didChange(params: DidChangeTextDocumentParams) = service.didChange(params)

    fun didSave(params: DidSaveTextDocumentParams) = service.didSave(params)

    fun didClose(params: DidCloseTextDocumentParams) = service.didClose(params)
}

/** The workspace notifications of [service]. */
class SuspendingWorkspaceService(private val service: WorkspaceService) {
    /**
     * Only this one workspace notification is exposed.
     */
    fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = service.didChangeWatchedFiles(params)
}
