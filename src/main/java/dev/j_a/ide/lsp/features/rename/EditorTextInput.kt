package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.Messages
import com.intellij.refactoring.RefactoringBundle
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

/** Asks the user for a text and writes it into the editor. */
internal object EditorTextInput {
    /** Asks for the new text, from the target's text, and writes it to every linked range in one command. */
    fun applyLinkedEditing(editor: Editor, target: LinkedEditingRangeTarget) {
        // The dialog and the write both need the event dispatch thread.
        ThreadingAssertions.assertEventDispatchThread()
        val project = editor.project ?: return
        val configuration = LanguageServerManager.getInstance(project).findServerConfiguration(target.configurationId) ?: return
        // Cancelling the dialog returns null, and then nothing is written. The dialog opens with
        // the target's current text.
        val newText = Messages.showInputDialog(
            project,
            RefactoringBundle.message("enter.new.name"),
            RefactoringBundle.message("rename.title"),
            null,
            target.text,
        ) ?: return
        val document = editor.document
        // All ranges are converted before any write, while the document still matches the server's
        // positions.
        val ranges = target.ranges.ranges.map { configuration.positionEncoding.rangeToTextRange(document, it) }
        WriteCommandAction.runWriteCommandAction(project) {
            // Replacing from the last start backwards keeps earlier offsets valid. With ranges at
            // 5 and 20, replacing at 20 first leaves offset 5 where it was. Doing it in one
            // command makes it one undo step.
            ranges.sortedByDescending { it.startOffset }.forEach { document.replaceString(it.startOffset, it.endOffset, newText) }
        }
    }
}
