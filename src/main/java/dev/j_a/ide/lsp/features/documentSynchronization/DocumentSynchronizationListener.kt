/*
 * Keeps language servers in step with the IDE's editors. Opening a file starts its servers and
 * sends didOpen, and closing it sends didClose. Each edit sends didChange, each save sends
 * didSave, and each batch of file events on disk goes to every server's watched-file appliers. An
 * edit takes two calls in order. beforeDocumentChange records each server's old range while the
 * old text still exists, and documentChanged takes that record out of replacedRanges and sends it.
 * Edits and saves reach only the servers of projects where the file is open in an editor.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.VFileEvent
import dev.editor.ide.lsp.impl.ServerManager
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import java.util.concurrent.ConcurrentHashMap

/** Starts an opened file's servers, keeps their open documents in step and tells them of watched files. */
class DocumentSynchronizationListener : FileEditorManagerListener, DocumentListener, FileDocumentManagerListener, BulkFileListener {
    /** The range, in each server's encoding, of the text that a change replaces. */
    private val replacedRanges = ConcurrentHashMap<Document, Map<LanguageServerConfigurationId, Range>>()

    /**
     * Servers are started before the configurations are looked up, so the lookup can include
     * servers that this call just started.
     */
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) = runBlockingCancellable {
        ServerManager.getInstance(source.project).startServersFor(file)
        val document = FileDocumentManager.getInstance().getDocument(file)
        // One TextDocumentItem is shared by all servers: the extension stands as the language id,
        // and the text is the document's whole current text.
        val item = TextDocumentItem(file.url, file.extension.orEmpty(), DocumentUri.lspVersionOf(document), document.text)
        for (configuration in holders(source.project, file)) configuration.sendNotification { it.textDocumentService.didOpen(DidOpenTextDocumentParams(item)) }
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) = runBlockingCancellable {
        // didClose goes to the same set of servers that open would find, chosen by their
        // descriptors' file support.
        for (configuration in holders(source.project, file)) configuration.sendNotification { DidCloseDocumentNotifier(DocumentUri.of(file)).notify(it) }
    }

    /**
     * Runs while the document still holds the old text, so offsets describe what is replaced. A
     * replacement of 3 characters at offset 10 is recorded as offsets 10 to 13, converted to line
     * and character in each server's own encoding. Each call overwrites the document's previous
     * record.
     */
    override fun beforeDocumentChange(event: DocumentEvent) {
        val document = event.document
        replacedRanges[document] = openHolders(document).associate { (_, configuration) ->
            val encoding = configuration.positionEncoding
            configuration.id to Range(encoding.offsetToPosition(document, event.offset), encoding.offsetToPosition(document, event.offset + event.oldLength))
        }
    }

    /** Sends the replaced range's new text, or the whole text, as each server asks. */
    override fun documentChanged(event: DocumentEvent) = runBlockingCancellable {
        val document = event.document
        // remove() reads and clears the record in one step, so it cannot carry over into the next
        // edit. When there is no record, the map is empty and each lookup below gives null.
        val ranges = replacedRanges.remove(document).orEmpty()
        for ((file, configuration) in openHolders(document)) {
            val sync = configuration.holder.capabilities.textDocumentSync
            // A sync setting is either a bare kind or options carrying a kind. A missing setting
            // counts as None, and None skips the server through continue.
            val change = when (sync?.map({ it }, { it.change }) ?: TextDocumentSyncKind.None) {
                // Incremental sends only the new fragment with the old range. Typing "x" at offset
                // 10 sends the range 10 to 10 with the text "x".
                TextDocumentSyncKind.Incremental -> TextDocumentContentChangeEvent(ranges[configuration.id], event.newFragment.toString())
                // Full sends the whole new text with no range.
                TextDocumentSyncKind.Full -> TextDocumentContentChangeEvent(document.text)
                else -> continue
            }
            // The version is read after the change, so each didChange carries the document's new
            // version.
            val identifier = VersionedTextDocumentIdentifier(file.url, DocumentUri.lspVersionOf(document))
            configuration.sendNotification { DidChangeDocumentNotifier(identifier, listOf(change)).notify(it) }
        }
    }

    /** Sends didSave, with the text, where the server asked for either. */
    override fun beforeDocumentSaving(document: Document) = runBlockingCancellable {
        for ((file, configuration) in openHolders(document)) {
            // Only a server whose sync setting is options (not a bare kind) and that sets save
            // there receives didSave.
            val save = configuration.holder.capabilities.textDocumentSync?.right?.save ?: continue
            // save is either a boolean or save options. false sends nothing, while true sends
            // didSave without text.
            if (save.isLeft && !save.left) continue
            // Text is attached only when the save options set includeText to true. It is read
            // before saving, so it is the text about to be written.
            val text = if (save.isRight && save.right.includeText == true) document.text else null
            configuration.sendNotification { SaveDocumentNotifier(DidSaveTextDocumentParams(DocumentUri.of(file).asIdentifier(), text)).notify(it) }
        }
    }

    /**
     * Every server of every open project sees the whole batch; each applier keeps only what its
     * own watchers match.
     */
    override fun after(events: List<VFileEvent>) = runBlockingCancellable {
        for (project in ProjectManager.getInstance().openProjects) {
            for (configuration in ServerManager.getInstance(project).serverConfigurations()) {
                configuration.holder.watchedFiles.values.forEach { it.apply(configuration, events) }
            }
        }
    }

    /**
     * Chooses by the descriptor's file support alone, with no check of server capabilities.
     */
    private fun holders(project: Project, file: VirtualFile): List<LanguageServerConfiguration<*>> =
        ServerManager.getInstance(project).findServerConfigurations { it.descriptor.isSupported(file) }

    /**
     * A document with no backing file yields no pairs. A file open in two projects yields one pair
     * for each server in each project.
     */
    private fun openHolders(document: Document): List<Pair<VirtualFile, LanguageServerConfiguration<*>>> {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return emptyList()
        return ProjectManager.getInstance().openProjects
            .filter { FileEditorManager.getInstance(it).isFileOpen(file) }
            .flatMap { project -> holders(project, file).map { file to it } }
    }
}
