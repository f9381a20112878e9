/*
 * Describes a server that a plugin contributes through the serverDescriptor extension point: the
 * command that launches it, the files it serves, and how the client treats it.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization

/** A language server that a plugin brings: how it starts and which files it serves. */
abstract class LanguageServerDescriptor(val id: LanguageServerConfigurationId, val name: String) {
    /**
     * The program followed by its arguments, passed as is to ProcessBuilder.
     */
    abstract fun createCommandLine(): List<String>

    abstract fun isSupported(file: VirtualFile): Boolean

    open val clientCustomization: ClientCustomization = ClientCustomization()

    /**
     * Every client feature is on unless a subclass overrides this and turns it off.
     */
    open fun isEnabled(feature: ClientFeature): Boolean = true

    companion object {
        val EP_NAME = ExtensionPointName<LanguageServerDescriptor>("dev.j_a.ide.lsp.serverDescriptor")
    }
}
