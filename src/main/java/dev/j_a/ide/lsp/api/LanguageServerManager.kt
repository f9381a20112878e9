/*
 * Exposes the servers running for a project. Only serverConfigurations is abstract; the lookups
 * and the support check are built on it.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.editor.ide.lsp.impl.ServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature

/** The language servers running for a project. */
interface LanguageServerManager {
    fun serverConfigurations(): List<LanguageServerConfiguration<*>>

    /**
     * A linear search by default; ServerManager overrides it with a map lookup.
     */
    fun findServerConfiguration(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>? =
        serverConfigurations().firstOrNull { it.id == id }

    fun findServerConfigurations(filter: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>> =
        serverConfigurations().filter(filter)

    /**
     * True when any running server supports the file and features; with no servers, false.
     */
    fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean =
        serverConfigurations().any { it.isSupported(file, serverFeature, clientFeature) }

    companion object {
        /**
         * Returns the ServerManager project service under this interface.
         */
        fun getInstance(project: Project): LanguageServerManager = project.getService(ServerManager::class.java)
    }
}
