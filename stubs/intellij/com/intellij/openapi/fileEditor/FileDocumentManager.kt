// IntelliJ Platform stand-in: the documents of files, saved on request, and the open editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()
    private val savedStamps = ConcurrentHashMap<Document, Long>()

    /**
     * Never returns null: a document is made for any file, where the platform gives null for
     * directories and binary files.
     */
    fun getDocument(file: VirtualFile): Document = documents.getOrPut(file) {
        Document(String(file.contentsToByteArray()).replace(Regex("\r\n?"), "\n")).also { savedStamps[it] = 0 }
    }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    fun saveAllDocuments() = documents.values.forEach(::saveDocument)

    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        if (savedStamps[document] == document.modificationStamp) return
        ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document)
        // Text is always written as UTF-8, where the platform uses the file's own charset.
        file.setBinaryContent(document.text.toByteArray())
        savedStamps[document] = document.modificationStamp
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance(): FileDocumentManager = instance
    }
}

interface FileDocumentManagerListener {
    fun beforeDocumentSaving(document: Document) {}

    companion object {
        @JvmField
        val TOPIC = Topic("document saving", FileDocumentManagerListener::class.java)
    }
}

class FileEditorManager(val project: Project) {
    private val editors = ConcurrentHashMap<VirtualFile, Editor>()

    fun isFileOpen(file: VirtualFile): Boolean = editors.containsKey(file)

    fun openFile(file: VirtualFile): Editor = editors[file] ?: Editor(project, FileDocumentManager.getInstance().getDocument(file)).also {
        editors[file] = it
        publisher().fileOpened(this, file)
    }

    fun closeFile(file: VirtualFile) {
        if (editors.remove(file) != null) publisher().fileClosed(this, file)
    }

    private fun publisher() = ApplicationManager.getApplication().messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic("file editors", FileEditorManagerListener::class.java)
    }
}
