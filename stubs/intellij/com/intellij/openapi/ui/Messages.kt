// IntelliJ Platform stand-in: dialogs, shown on HostOutput; an input dialog reads standard input.
package com.intellij.openapi.ui

import com.intellij.openapi.diagnostic.HostOutput
import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.ImageIcon

object Messages {
    /** Answers input dialogs in place of the user, when set. */
    @JvmStatic
    var testInputDialog: ((initialValue: String?) -> String?)? = null

    @JvmStatic fun getErrorIcon(): Icon = ImageIcon().apply { description = "error" }
    @JvmStatic fun getWarningIcon(): Icon = ImageIcon().apply { description = "warning" }
    @JvmStatic fun getInformationIcon(): Icon = ImageIcon().apply { description = "information" }

    @JvmStatic
    fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) =
        HostOutput.show("dialog [$icon] $title: $message")

    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?): String? {
        HostOutput.show("input dialog $title: $message [$initialValue]")
        return testInputDialog?.invoke(initialValue) ?: readlnOrNull()
    }
}
