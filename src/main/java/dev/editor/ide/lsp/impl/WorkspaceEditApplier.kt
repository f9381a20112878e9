/*
 * Applies a server's workspace edit to the IDE. First come the text edits in the changes map, then
 * documentChanges in order; each of those is either text edits for one document or a create,
 * rename or delete of a file. Text edits are turned into document offsets with the server's
 * position encoding. They are then applied from the end of the document backwards, so the offsets
 * still to be applied stay valid.
 */
package dev.editor.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.io.File

/** Applies a server's workspace edits to the IDE's documents and files. */
internal object WorkspaceEditApplier {
    /**
     * Matches both \r\n and a lone \r, so new text is stored with the \n that IDE documents hold.
     */
    private val lineSeparators = Regex("\r\n?")

    fun applyWorkspaceEdit(positionEncoding: PositionEncoding, edit: WorkspaceEdit) {
        // When a server sends both changes and documentChanges, both are applied, with changes
        // first.
        edit.changes?.forEach { (uri, edits) -> applyTextEdits(positionEncoding, uri, edits) }
        edit.documentChanges?.forEach { change ->
            if (change.isLeft) applyTextEdits(positionEncoding, change.left.textDocument.uri, change.left.edits)
            else applyResourceOperation(change.right)
        }
    }

    /** Applies [edits], all ranged on the text before them, from the last to the first. */
    private fun applyTextEdits(positionEncoding: PositionEncoding, uri: String, edits: List<TextEdit>) {
        // Throws when the URI names no file known to the IDE.
        val file = checkNotNull(VirtualFileManager.getInstance().findFileByUrl(uri)) { "no file at $uri" }
        val document = FileDocumentManager.getInstance().getDocument(file)
        // Every range is converted before any edit runs, since all are given against the original
        // text; the index keeps the server's order for ties.
        val changes = edits.mapIndexed { index, it ->
            Triple(positionEncoding.rangeToTextRange(document, it.range), index, it.newText.replace(lineSeparators, "\n"))
        }
        // Sorting is by descending start offset, and ties by descending index. For example,
        // inserts "a" (index 0) and "b" (index 1) at offset 5 apply "b" first, then "a" at 5,
        // giving "ab" in the server's order.
        for ((range, _, text) in changes.sortedWith(compareByDescending<Triple<TextRange, Int, String>> { it.first.startOffset }.thenByDescending { it.second })) {
            document.replaceString(range.startOffset, range.endOffset, text)
        }
    }

    private fun applyResourceOperation(operation: ResourceOperation) {
        val files = VirtualFileManager.getInstance()
        when (operation) {
            is CreateFile -> {
                // A new file gets its parent directories created first. An existing file is
                // emptied only when overwrite is true; otherwise it is left as it is.
                val existing = files.findFileByUrl(operation.uri)
                if (existing == null) {
                    val target = File(VirtualFileManager.extractPath(operation.uri))
                    directory(target.parentFile).createChildData(this, target.name)
                } else if (operation.options?.overwrite == true) {
                    existing.setBinaryContent(ByteArray(0))
                }
            }
            is RenameFile -> {
                // Throws if the old URI names no file.
                val file = checkNotNull(files.findFileByUrl(operation.oldUri)) { "no file at ${operation.oldUri}" }
                val target = File(VirtualFileManager.extractPath(operation.newUri))
                // A move happens only when the parent differs and a rename only when the name
                // differs; a change of both moves first, then renames.
                if (file.parent?.path != target.parent) file.move(this, directory(target.parentFile))
                if (file.name != target.name) file.rename(this, target.name)
            }
            is DeleteFile -> files.findFileByUrl(operation.uri)?.delete(this)
        }
    }

    private fun directory(path: File): VirtualFile {
        // The directory is made on disk, then the file system is refreshed so the IDE sees it.
        // checkNotNull throws if it still cannot be found.
        path.mkdirs()
        return checkNotNull(LocalFileSystem.getInstance().refreshAndFindFileByPath(path.path))
    }
}
