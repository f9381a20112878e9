package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.TextDocumentIdentifier

/** The URI under which the servers know a document: its file's URL. */
data class DocumentUri(val uri: String) {
    fun asIdentifier(): TextDocumentIdentifier = TextDocumentIdentifier(uri)

    companion object {
        fun of(file: VirtualFile): DocumentUri = DocumentUri(file.url)

        /** Returns the version of [document] that the servers are told: its modification stamp. */
        fun lspVersionOf(document: Document): Int = document.modificationStamp.toInt()
    }
}
