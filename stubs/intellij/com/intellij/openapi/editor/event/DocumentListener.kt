// IntelliJ Platform stand-in: document changes and their listener (on the message bus here).
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import com.intellij.util.messages.Topic

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
    val oldLength: Int get() = oldFragment.length
}

interface DocumentListener {
    fun beforeDocumentChange(event: DocumentEvent) {}

    fun documentChanged(event: DocumentEvent) {}

    companion object {
        @JvmField
        val TOPIC = Topic("document changes", DocumentListener::class.java)
    }
}
