// Stand-in for a plugin bringing the word server (WordLanguageServer.kt) for .words files: its descriptor and registration.
package wordserver

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.features.documentSynchronization.DocumentSynchronizationListener

object WordServerDescriptor : LanguageServerDescriptor(LanguageServerConfigurationId("words"), "Word server") {
    override fun createCommandLine(): List<String> =
        listOf(ProcessHandle.current().info().command().orElse("java"), "-cp", System.getProperty("java.class.path"), "wordserver.WordLanguageServerKt")

    override fun isSupported(file: VirtualFile): Boolean = file.extension == "words"
}

/** Registers the descriptor and the library's listeners, as the plugin's plugin.xml would. */
fun registerWordServerPlugin() {
    LanguageServerDescriptor.EP_NAME.registerExtension(WordServerDescriptor)
    val listener = DocumentSynchronizationListener()
    with(ApplicationManager.getApplication().messageBus.connect()) {
        subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, listener)
        subscribe(DocumentListener.TOPIC, listener)
        subscribe(FileDocumentManagerListener.TOPIC, listener)
        subscribe(VirtualFileManager.VFS_CHANGES, listener)
    }
}
