/*
 * Receives what a server sends to the client and routes it. Window messages go to the IDE's UI
 * thread, log messages go to the IDE log, and watched-file registrations become tasks registered
 * against the configuration. Telemetry and diagnostics are dropped. The configuration field is
 * assigned only after the server answers initialize, so registerCapability, which reads it,
 * depends on that order.
 */
package dev.editor.ide.lsp.impl

import com.google.gson.JsonElement
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.features.documentSynchronization.SendDidChangeWatchedFilesChangeApplier
import dev.j_a.ide.lsp.features.documentSynchronization.WatchedFilesRegistrationTask
import kotlinx.coroutines.future.future
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture
import javax.swing.Icon

/** Takes what a server sends to the client. */
internal class LanguageClientImpl(val project: Project, private val descriptor: LanguageServerDescriptor) : LanguageClient {
    /**
     * Assigned by ServerManager.start once initialize has answered; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var configuration: LanguageServerConfiguration<*>

    override fun telemetryEvent(`object`: Any?) {}

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {}

    override fun showMessage(messageParams: MessageParams) {
        // The descriptor's window support decides, from the message type, whether the message
        // shows as a notification or a dialog.
        val support = descriptor.clientCustomization.windowUserInterfaceSupport
        val lambda = ShowMessageLambda(messageParams, support.getMessageDisplayType(messageParams.type), support, descriptor.name, this)
        // The lambda is built on the calling thread but runs later on the UI thread, because
        // invokeLater queues it there.
        ApplicationManager.getApplication().invokeLater { lambda.invoke() }
    }

    /**
     * ShowMessageRequestParams extends MessageParams, so the request is shown as a plain message.
     * It is answered with null at once, so the server never receives a chosen action.
     */
    override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> {
        showMessage(requestParams)
        return CompletableFuture.completedFuture(null)
    }

    /**
     * The descriptor's name prefixes each line, so output from several servers can be told apart
     * in the log.
     */
    override fun logMessage(message: MessageParams) = LOG.info("${descriptor.name}: ${message.message}")

    override fun registerCapability(params: RegistrationParams): CompletableFuture<Void?> =
        ServerManager.getInstance(project).scope.future {
            // Only watched-file registrations are handled; the future still completes for the
            // others, which are ignored.
            for (registration in params.registrations.filter { it.method == "workspace/didChangeWatchedFiles" }) {
                // registerOptions arrives as a raw JsonElement, so it is parsed with lsp4j's own
                // Gson to match the wire format.
                val options = gson.fromJson(registration.registerOptions as JsonElement, DidChangeWatchedFilesRegistrationOptions::class.java)
                WatchedFilesRegistrationTask(SendDidChangeWatchedFilesChangeApplier(registration.id), configuration, options).register(this)
            }
            // Null completes the Void future once every registration has been handed over.
            null
        }

    companion object {
        private val LOG = Logger.getInstance(LanguageClientImpl::class.java)
        /**
         * A handler with no methods is built only for the Gson that carries lsp4j's type adapters.
         */
        private val gson = MessageJsonHandler(emptyMap()).gson

        /**
         * Only error, warning and info have icons; any other message type finds none here.
         */
        val messageIcons: Map<MessageType, Icon> = mapOf(
            MessageType.Error to Messages.getErrorIcon(),
            MessageType.Warning to Messages.getWarningIcon(),
            MessageType.Info to Messages.getInformationIcon(),
        )
    }
}
