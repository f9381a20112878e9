/*
 * Registers file watchers for a language server by handing the configuration and the watchers from
 * the registration options to the applier's sendRegistration method.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

internal class WatchedFilesRegistrationTask(
    private val applier: SendDidChangeWatchedFilesChangeApplier,
    private val configuration: LanguageServerConfiguration<*>,
    private val options: DidChangeWatchedFilesRegistrationOptions
) {
    suspend fun register(scope: CoroutineScope) {
        // Registration ends when the applier's sendRegistration call returns.
        applier.sendRegistration(configuration, options.watchers)
    }
}
