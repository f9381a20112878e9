package dev.j_a.ide.lsp.features.selectionRange

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/**
 * Suspend wrapper that fetches the selection ranges of the language server
 * for the given element and offset.
 */
internal class SelectionRangeFetcher(
    private val handler: LanguageServerExtendWordSelectionHandler,
    private val editor: Editor,
    private val element: PsiElement,
    private val offset: Int,
) {
    suspend operator fun invoke(): List<TextRange> =
        handler.getLanguageServerRanges(editor, element, offset)
}
