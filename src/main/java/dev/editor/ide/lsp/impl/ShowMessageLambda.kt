/*
 * Shows a language server message to the user, either as a notification from the support's
 * show-message group or as a modal dialog, depending on displayType.
 */
package dev.editor.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import javax.swing.Icon

internal class ShowMessageLambda(
  private val message: MessageParams,
  private val displayType: ClientWindowUserInterfaceSupport.MessageDisplayType,
  private val support: ClientWindowUserInterfaceSupport,
  private val title: String,
  private val client: LanguageClientImpl,
) {
  fun invoke() {
    // May be null when the map has no entry for this message type; only the dialog branch uses it.
    val icon: Icon? = LanguageClientImpl.messageIcons[message.type]
    if (displayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Notification) {
      // Only Error and Warning get their own severity; Info, Log and any other type fall back to
      // INFORMATION.
      val type = when (message.type) {
        MessageType.Error -> NotificationType.ERROR
        MessageType.Warning -> NotificationType.WARNING
        else -> NotificationType.INFORMATION
      }
      support.getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.ShowMessage)
        .createNotification(title, message.message, type).notify(client.project)
    } else {
      Messages.showMessageDialog(
        client.project,
        message.message,
        title,
        icon
      )
    }
  }
}
