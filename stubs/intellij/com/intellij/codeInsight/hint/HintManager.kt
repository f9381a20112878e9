// IntelliJ Platform stand-in: editor hints, shown as lines of HostOutput.
package com.intellij.codeInsight.hint

import com.intellij.openapi.diagnostic.HostOutput
import com.intellij.openapi.editor.Editor

class HintManager {
    fun showErrorHint(editor: Editor, text: String) = HostOutput.show("error hint: $text")

    companion object {
        private val instance = HintManager()

        @JvmStatic
        fun getInstance(): HintManager = instance
    }
}
