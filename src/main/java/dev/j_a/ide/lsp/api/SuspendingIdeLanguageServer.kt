/*
 * Wraps an lsp4j server proxy so that requests can be awaited from coroutines, and offers
 * suspending text document and workspace services built on it.
 */
package dev.j_a.ide.lsp.api

import dev.j_a.ide.lsp.kotlin.services.LanguageServices
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.SuspendingTextDocumentService
import dev.j_a.ide.lsp.kotlin.services.SuspendingWorkspaceService
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/** The lsp4j [server] with suspending requests. */
class SuspendingIdeLanguageServer(private val server: LanguageServer) : SuspendingLanguageServer<LanguageServer>, LanguageServices {
    /**
     * The text document service receives this wrapper as well as the lsp4j service.
     */
    override val textDocumentService = SuspendingTextDocumentService(this, server.textDocumentService)

    override val workspaceService = SuspendingWorkspaceService(server.workspaceService)

    /**
     * The raw proxy, used where no answer is awaited as a coroutine, such as the shutdown in
     * ServerManager.dispose.
     */
    override fun languageServer(): LanguageServer = server

    /** Awaits the request's answer; cancelling the coroutine cancels the request. */
    override suspend fun <R> request(argument: Any?, block: () -> CompletableFuture<R>): R? = block().await()
}
