package dev.editor.ide.lsp.impl

import org.eclipse.lsp4j.MessageType
import javax.swing.Icon

/** The icons of server messages. */
internal object MessageIcons {
    fun getIcon(icons: Map<MessageType, Icon>, type: MessageType): Icon? = icons[type]
}
