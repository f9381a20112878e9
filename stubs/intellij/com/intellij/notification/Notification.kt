// IntelliJ Platform stand-in: notifications, shown as lines of HostOutput.
package com.intellij.notification

import com.intellij.openapi.diagnostic.HostOutput
import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    /**
     * The project is ignored and the notification only becomes a HostOutput line, not a balloon.
     */
    fun notify(project: Project?) = HostOutput.show("notification $type [$groupId] $title: $content")
}

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class NotificationGroupManager {
    fun getNotificationGroup(groupId: String) = NotificationGroup(groupId)

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance(): NotificationGroupManager = instance
    }
}
