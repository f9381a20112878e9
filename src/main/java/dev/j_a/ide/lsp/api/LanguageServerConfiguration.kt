/*
 * Ties a running server to its project and descriptor and gives callers what they need from it:
 * its id, the position encoding it announced, a support check for a file and feature, and calls
 * that send requests or notifications through the held connection.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.editor.ide.lsp.impl.ServerActionBridgeLambda
import dev.editor.ide.lsp.impl.ServerActionLambda
import dev.editor.ide.lsp.impl.ServerHolder
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.services.LanguageServer

/** A language server running for [project], started from [descriptor]. */
class LanguageServerConfiguration<T : LanguageServer> internal constructor(
    val project: Project,
    val descriptor: LanguageServerDescriptor,
    internal val holder: ServerHolder<T>,
) {
    /**
     * Read from the descriptor, so it equals the key under which ServerManager stores this
     * configuration.
     */
    val id: LanguageServerConfigurationId get() = descriptor.id

    /**
     * Computed once at construction, from the encoding the server announced in its initialize
     * answer.
     */
    val positionEncoding: PositionEncoding = PositionEncoding.of(holder.capabilities.positionEncoding)

    /** Whether the server serves [file], announced [serverFeature], and [clientFeature] is on. */
    fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean =
        descriptor.isSupported(file) && serverFeature.isSupportedBy(holder.capabilities) &&
            (clientFeature == null || descriptor.isEnabled(clientFeature))

    suspend fun <R> sendRequestAsync(
        block: suspend SuspendingLanguageServer<out LanguageServer>.(SuspendingLanguageServer<out LanguageServer>) -> R?,
    ): R? {
        // The block gets the server both as receiver and as argument, and its result is cast
        // unchecked back to R.
        @Suppress("UNCHECKED_CAST")
        return ServerActionBridgeLambda({ block(it, it) }, holder)() as R?
    }

    /**
     * Internal to the library; sends an action that returns nothing through the held server.
     */
    internal suspend fun sendNotification(action: suspend (SuspendingLanguageServer<out LanguageServer>) -> Unit) =
        ServerActionLambda(action, holder)()
}
