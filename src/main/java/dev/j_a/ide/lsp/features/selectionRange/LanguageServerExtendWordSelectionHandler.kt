/*
 * Serves the IDE's extend-selection from textDocument/selectionRange. canSelect accepts elements
 * in files where a server and the client both support the request. select blocks, cancellably, on
 * a SelectionRangeFetcher built with this handler. getLanguageServerRanges asks the first
 * supporting server for the ranges at one offset. It then turns the returned chain, from the
 * innermost range out through its parents, into text ranges in that server's encoding.
 */
package dev.j_a.ide.lsp.features.selectionRange

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandler
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.SelectionRangeParams

/** Extends the selection along the ranges that a language server gives. */
class LanguageServerExtendWordSelectionHandler : ExtendWordSelectionHandler {
    override fun canSelect(e: PsiElement): Boolean {
        val file = e.containingFile?.virtualFile ?: return false
        return LanguageServerManager.getInstance(e.project)
            .isSupported(file, ServerFeatures.TextDocument.selectionRange, ClientFeatures.TextDocument.selectionRange)
    }

    override fun select(e: PsiElement, editorText: CharSequence, cursorOffset: Int, editor: Editor): List<TextRange> =
        runBlockingCancellable { SelectionRangeFetcher(this@LanguageServerExtendWordSelectionHandler, editor, e, cursorOffset)() }

    internal suspend fun getLanguageServerRanges(editor: Editor, element: PsiElement, offset: Int): List<TextRange> {
        // An element whose file has no virtual file gives no ranges.
        val file = readAction { element.containingFile.virtualFile } ?: return emptyList()
        // Only the first supporting server is asked, even when several support the request.
        val configuration = LanguageServerManager.getInstance(element.project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.selectionRange, ClientFeatures.TextDocument.selectionRange)
        }.firstOrNull() ?: return emptyList()
        val document = editor.document
        val position = readAction { configuration.positionEncoding.offsetToPosition(document, offset) }
        // A single position is sent, so only the first range in the answer belongs to it.
        val params = SelectionRangeParams(DocumentUri.of(file).asIdentifier(), listOf(position))
        val ranges = configuration.sendRequestAsync { textDocumentService.selectionRange(params) }
        return readAction {
            // Starts at the innermost range and follows parent links until one is null; a null
            // answer gives an empty list. For "two  three" with the caret in "three", this yields
            // the word, then the line, then the whole text.
            generateSequence(ranges?.firstOrNull()) { it.parent }
                .map { configuration.positionEncoding.rangeToTextRange(document, it.range) }
                .toList()
        }
    }
}
