package dev.j_a.ide.lsp.features.semanticToken

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

import dev.j_a.ide.lsp.api.uri.DocumentUri

/**
 * Loads semantic tokens for a [file].
 *
 * The loader compares the version of the current document with the version of the
 * requested document identifier. If they differ, no tokens are loaded for that document.
 */
internal class SemanticTokensLoader(
    private val input: SemanticTokensInput,
    private val project: Project,
    private val file: VirtualFile,
    private val psiFile: PsiFile
) {

    /**
     * Loads the semantic tokens of [file] through the [SemanticTokensService].
     * Returns `null` if [psiFile] is no longer valid, has no document, the request has
     * no version, or the document's version differs from the requested version.
     */
    suspend fun load(): SemanticTokensResult? {
        val document = readAction { findDocument(psiFile) } ?: return null
        val lspVersion = DocumentUri.lspVersionOf(document)
        val version = input.documentIdentifier.version ?: return null
        if (lspVersion != version) return null
        return SemanticTokensService
            .getInstance(project)
            .loadSemanticTokens(file, document)
    }

    private fun findDocument(file: PsiFile): Document? =
        if (file.isValid) file.fileDocument else null
}
