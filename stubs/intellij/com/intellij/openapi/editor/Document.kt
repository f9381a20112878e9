// IntelliJ Platform stand-in: a document holds text, counts its changes and tells its listeners.
package com.intellij.openapi.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project

class Document(text: CharSequence) {
    private val builder = StringBuilder(text)

    val charsSequence: CharSequence get() = builder
    val text: String get() = builder.toString()
    val textLength: Int get() = builder.length
    val lineCount: Int get() = builder.count { it == '\n' } + 1

    var modificationStamp: Long = 0
        private set

    fun getLineNumber(offset: Int): Int = (0 until offset).count { builder[it] == '\n' }

    fun getLineStartOffset(line: Int): Int {
        var offset = 0
        repeat(line) { offset = builder.indexOf("\n", offset) + 1 }
        return offset
    }

    fun getLineEndOffset(line: Int): Int = builder.indexOf("\n", getLineStartOffset(line)).let { if (it < 0) builder.length else it }

    fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

    fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

    /**
     * No write-action or read-only check is made here; the platform's document throws when changed
     * outside a write action.
     */
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        val event = DocumentEvent(this, startOffset, builder.substring(startOffset, endOffset), s.toString())
        val listeners = ApplicationManager.getApplication().messageBus.syncPublisher(DocumentListener.TOPIC)
        listeners.beforeDocumentChange(event)
        builder.replace(startOffset, endOffset, s.toString())
        modificationStamp++
        listeners.documentChanged(event)
    }
}

class ReadOnlyModificationException(document: Document) : RuntimeException("read-only document: $document")

class Editor(val project: Project?, val document: Document) {
    val caretModel = CaretModel()
}

class CaretModel {
    var offset: Int = 0
}
