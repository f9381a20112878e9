/*
 * Offers the language-server rename for a file when any of the project's servers supports that
 * file by its descriptor. The choice of server is left to LanguageServerChoosingRenamer, which
 * receives the whole data context.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerManager

/** Offers the language-server rename in served files; the renamer chooses the server. */
class LanguageServerRenamerFactory : RenamerFactory {
    override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
        // Without both a project and a file in the data context, no renamer is offered.
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return emptyList()
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return emptyList()
        // Only the descriptors' file support is checked here, not rename capabilities.
        val served = LanguageServerManager.getInstance(project).serverConfigurations().any { it.descriptor.isSupported(file) }
        return if (served) listOf(LanguageServerChoosingRenamer(dataContext)) else emptyList()
    }
}
