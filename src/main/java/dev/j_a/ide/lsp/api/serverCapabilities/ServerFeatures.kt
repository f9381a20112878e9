/*
 * Turns fields of a server's initialize answer into checks that the client runs per feature.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A feature that a server announces in its capabilities. */
class ServerFeature(private val announced: (ServerCapabilities) -> Boolean) {
    fun isSupportedBy(capabilities: ServerCapabilities): Boolean = announced(capabilities)
}

/** The server features that the client uses. */
object ServerFeatures {
    object TextDocument {
        /**
         * The provider is an options object, so its presence alone means on.
         */
        val codeLens = ServerFeature { it.codeLensProvider != null }
        val documentLink = ServerFeature { it.documentLinkProvider != null }
        val references = ServerFeature { it.referencesProvider.isOn() }
        val selectionRange = ServerFeature { it.selectionRangeProvider.isOn() }
        val semanticTokens = ServerFeature { it.semanticTokensProvider != null }
        val rename = ServerFeature { it.renameProvider.isOn() }
        /**
         * On only when renameProvider is the options form with prepareProvider true; a plain true
         * does not count.
         */
        val prepareRename = ServerFeature { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature { it.linkedEditingRangeProvider.isOn() }
    }
}

/**
 * A Boolean-or-options value: options mean on, a Boolean means its own value, and null means off.
 * For example, Left(false) is off and Right(options) is on.
 */
private fun Either<Boolean, *>?.isOn(): Boolean = this != null && (isRight || left)
