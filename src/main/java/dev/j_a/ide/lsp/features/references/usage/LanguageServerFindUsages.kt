/*
 * Plugs language-server references into the IDE's find-usages. The factory offers a handler for
 * elements in files where a server and the client both support textDocument/references, and the
 * handler hands each usage it collects to the IDE's processor. The searcher answers symbol
 * searches whose target is a LanguageServerUsageTargetElement, and the type provider labels usages
 * that rest on whole files. hasReferences is the one support check that the factory and the type
 * provider share.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.find.findUsages.FindUsagesHandler
import com.intellij.find.findUsages.FindUsagesHandlerFactory
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.find.usages.api.UsageSearcher
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.usageView.UsageInfo
import com.intellij.usages.impl.rules.UsageType
import com.intellij.usages.impl.rules.UsageTypeProvider
import com.intellij.util.Processor
import com.intellij.util.Query
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/**
 * An element outside a file, or in a file with no virtual file, has no references.
 */
private fun hasReferences(element: PsiElement): Boolean {
    val file = element.containingFile?.virtualFile ?: return false
    return LanguageServerManager.getInstance(element.project).isSupported(file, ServerFeatures.TextDocument.references, ClientFeatures.TextDocument.references)
}

/** Finds the usages of an element through the language servers. */
class LanguageServerFindUsagesHandler(element: PsiElement) : FindUsagesHandler(element) {
    /**
     * Blocks the calling thread until the servers answer, while staying cancellable.
     */
    override fun processElementUsages(element: PsiElement, processor: Processor<in UsageInfo>, options: FindUsagesOptions): Boolean =
        runBlockingCancellable {
            // When documents could not be committed, the search stops and reports false to its
            // caller.
            if (!edtCommitDocumentsCoroutine()) return@runBlockingCancellable false
            // Finding nothing counts as a finished search, so true is returned.
            val usages = collectUsages(element, LanguageServerUsageTargetElement(element)) ?: return@runBlockingCancellable true
            // all() stops at the first usage the processor rejects and then returns false.
            usages.all { processor.process(it) }
        }
}

/** Offers [LanguageServerFindUsagesHandler] in files where a server finds references. */
class LanguageServerFindUsagesHandlerFactory : FindUsagesHandlerFactory() {
    override fun canFindUsages(element: PsiElement): Boolean = hasReferences(element)

    /**
     * forHighlightUsages makes no difference; the same support check decides.
     */
    override fun createFindUsagesHandler(element: PsiElement, forHighlightUsages: Boolean): FindUsagesHandler? =
        if (canFindUsages(element)) LanguageServerFindUsagesHandler(element) else null
}

/** Searches the usages of language-server targets. */
class LanguageServerUsageSearcher : UsageSearcher {
    /**
     * Other targets get no request and are left to other searchers.
     */
    override fun collectSearchRequests(parameters: UsageSearchParameters): Collection<Query<out Usage>> =
        if (parameters.target is LanguageServerUsageTargetElement) listOf(LanguageServerUsagesQuery(parameters)) else emptyList()
}

/** Gives the usages the servers found, which stand on their files, the language-server type. */
class LanguageServerUsageTypeProvider : UsageTypeProvider {
    /**
     * Only file elements of served files get the type. Every other element gets null, leaving it
     * to other providers.
     */
    override fun getUsageType(element: PsiElement): UsageType? =
        if (element is PsiFile && hasReferences(element)) LanguageServerUsageTypes.reference else null
}
