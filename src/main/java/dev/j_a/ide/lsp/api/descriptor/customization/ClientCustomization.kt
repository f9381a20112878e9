package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import org.eclipse.lsp4j.MessageType

/** How the client behaves towards a server. */
class ClientCustomization(
    val languageSyntaxSupport: LanguageSyntaxSupport = LanguageSyntaxSupport(),
    val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = ClientWindowUserInterfaceSupport(),
)

/** The language's identifiers, for where a server names none. */
open class LanguageSyntaxSupport {
    /** Returns the range of [element], or else of the identifier at [offset], if any. */
    open fun findIdentifierRange(document: Document, offset: Int, element: PsiElement?): TextRange? {
        // A given element wins; the scan by offset is used only when it is null.
        element?.let { return it.textRange }
        val text = document.charsSequence
        var start = offset
        var end = offset
        // Extends both ways over Java identifier characters: in "def part", offset 5 gives 4..8.
        // An offset between two spaces gives null.
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}

/** How the server's window messages are shown. */
open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Notification, Dialog }

    enum class LanguageServerMessageGroupType(val groupId: String) {
        /**
         * groupId must match a notification group registered with the IDE.
         */
        ShowMessage("Language Server Messages"),
        RenameError("Language Server Rename Errors"),
    }

    /**
     * Every message type is shown as a notification by default.
     */
    open fun getMessageDisplayType(type: MessageType): MessageDisplayType = MessageDisplayType.Notification

    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup =
        NotificationGroupManager.getInstance().getNotificationGroup(type.groupId)
}
