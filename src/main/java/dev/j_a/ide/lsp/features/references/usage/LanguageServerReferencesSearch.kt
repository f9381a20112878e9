/*
 * Turns an element into textDocument/references requests. searchUsages finds the element's file
 * and offset. processReferences then asks each server that supports references and converts every
 * returned location into a PSI file and a text range for a callback. Each server gets the position
 * in its own encoding, and its answer is converted back with that same encoding. Servers are asked
 * one after another, and each one's results are passed on as they arrive, with no merging of
 * duplicates.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.find.usages.api.PsiUsage
import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams

/** Finds references with textDocument/references on the servers that serve a file. */
internal object LanguageServerReferencesSearch {
    /** Gives [consumer] each reference to the symbol at [offset] of [file], as a PSI file and range. */
    suspend fun processReferences(
        project: Project,
        file: VirtualFile,
        offset: Int,
        includeDeclaration: Boolean,
        consumer: (PsiFile, TextRange, Location) -> Unit,
    ) {
        // The document lookup needs read access, so it runs in a read action.
        val document = readAction { FileDocumentManager.getInstance().getDocument(file) }
        val configurations = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.references, ClientFeatures.TextDocument.references)
        }
        for (configuration in configurations) {
            // Computed per server, since the same offset can be a different character count in
            // different encodings.
            val position = readAction { configuration.positionEncoding.offsetToPosition(document, offset) }
            val params = ReferenceParams(DocumentUri.of(file).asIdentifier(), position, ReferenceContext(includeDeclaration))
            // A server that answers null is skipped and the next one is asked.
            val locations = configuration.sendRequestAsync { textDocumentService.references(params) } ?: continue
            for (location in locations) {
                // Each location takes its own short read action, not one lock over the whole list.
                readAction {
                    // A location whose URI has no virtual file or PSI file is dropped. Its range
                    // is converted against the document of the file it names, which may differ
                    // from the searched file.
                    val psiFile = VirtualFileManager.getInstance().findFileByUrl(location.uri)?.let { PsiManager.getInstance(project).findFile(it) }
                    if (psiFile != null) consumer(psiFile, configuration.positionEncoding.rangeToTextRange(psiFile.fileDocument, location.range), location)
                }
            }
        }
    }
}

internal suspend fun searchUsages(parameters: UsageSearchParameters): Collection<Usage> {
    // Targets of any other kind give no usages.
    val element = (parameters.target as? LanguageServerUsageTargetElement)?.element ?: return emptyList()
    // An element whose file and offset cannot be found gives no usages.
    val (file, offset) = readAction { fileAndOffset(element) } ?: return emptyList()
    val usages = mutableListOf<Usage>()
    // The declaration is asked for too, so it appears among the usages. The Location argument is
    // not used here.
    LanguageServerReferencesSearch.processReferences(parameters.project, file, offset, true) { psiFile, range, _ ->
        usages += PsiUsage.textUsage(psiFile, range)
    }
    return usages
}
