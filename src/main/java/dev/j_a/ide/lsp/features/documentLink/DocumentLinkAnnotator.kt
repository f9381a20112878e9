/*
 * Shows the links that servers find in a file as silent annotations, over the three steps of an
 * ExternalAnnotator. collectInformation picks the servers that support links for the file and
 * records the document's version. doAnnotate asks those servers for links in the background. apply
 * drops the result if the document changed since then; otherwise it maps each link's range with
 * the encoding of the server that gave it.
 */
package dev.j_a.ide.lsp.features.documentLink

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/** A document and the servers that are asked for its links. */
class DocumentLinkAnnotatorInput(
    val project: Project,
    val documentIdentifier: VersionedTextDocumentIdentifier,
    val configurations: List<LanguageServerConfigurationId>,
)

/** The links of a document, by the server that gave them. */
class DocumentLinkAnnotatorData(
    val documentIdentifier: VersionedTextDocumentIdentifier,
    val links: Map<LanguageServerConfigurationId, List<DocumentLink>>,
)

/** Annotates the links that the servers find in a file, with each link's target as tooltip. */
class DocumentLinkExternalAnnotator : ExternalAnnotator<DocumentLinkAnnotatorInput, DocumentLinkAnnotatorData>() {
    /**
     * Returning null skips annotation, both for a file with no virtual file and when no server
     * supports links.
     */
    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): DocumentLinkAnnotatorInput? {
        val virtualFile = file.virtualFile ?: return null
        val configurations = LanguageServerManager.getInstance(file.project).findServerConfigurations {
            it.isSupported(virtualFile, ServerFeatures.TextDocument.documentLink, ClientFeatures.TextDocument.documentLink)
        }
        if (configurations.isEmpty()) return null
        // The version is the document's modification stamp, compared again in apply.
        val identifier = VersionedTextDocumentIdentifier(virtualFile.url, DocumentUri.lspVersionOf(editor.document))
        return DocumentLinkAnnotatorInput(file.project, identifier, configurations.map { it.id })
    }

    override fun doAnnotate(collectedInfo: DocumentLinkAnnotatorInput): DocumentLinkAnnotatorData =
        runBlockingCancellable { DocumentLinkAnnotatorCollector(collectedInfo, collectedInfo.documentIdentifier).collect() }

    override fun apply(file: PsiFile, annotationResult: DocumentLinkAnnotatorData, holder: AnnotationHolder) {
        val document = file.fileDocument
        // Stale results are dropped, because their ranges refer to text that has since changed.
        if (annotationResult.documentIdentifier.version != DocumentUri.lspVersionOf(document)) return
        val manager = LanguageServerManager.getInstance(file.project)
        for ((id, links) in annotationResult.links) {
            // A server that has stopped since the request is skipped, along with its links.
            val positionEncoding = manager.findServerConfiguration(id)?.positionEncoding ?: continue
            for (link in links) {
                // A link without a target is skipped; the target becomes the tooltip.
                val target = link.target ?: continue
                holder.newSilentAnnotation(HighlightSeverity.INFORMATION)
                    .range(positionEncoding.rangeToTextRange(document, link.range))
                    .tooltip(target)
                    .create()
            }
        }
    }
}
