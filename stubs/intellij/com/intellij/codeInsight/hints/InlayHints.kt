// IntelliJ Platform stand-in: inlay hint providers, collectors, and a sink that keeps block inlays.
package com.intellij.codeInsight.hints

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import javax.swing.JComponent

interface InlayHintsProvider<T : Any> {
    val name: String
    val key: SettingsKey<T>
    val previewText: String?
    val isVisibleInSettings: Boolean

    fun createSettings(): T

    fun createConfigurable(settings: T): ImmediateConfigurable

    fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
}

class SettingsKey<T>(val id: String)

class NoSettings

fun interface ChangeListener {
    fun settingsChanged()
}

interface ImmediateConfigurable {
    fun createComponent(listener: ChangeListener): JComponent
}

interface InlayHintsCollector {
    fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean
}

data class InlayPresentation(val text: String)

class PresentationFactory {
    fun text(text: String) = InlayPresentation(text)
}

abstract class FactoryInlayHintsCollector(editor: Editor) : InlayHintsCollector {
    val factory = PresentationFactory()
}

interface InlayHintsSink {
    fun addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, presentation: InlayPresentation)
}

class InlayHintsSinkImpl : InlayHintsSink {
    val blockElements = mutableListOf<Pair<Int, InlayPresentation>>()

    override fun addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, presentation: InlayPresentation) {
        // Only the offset and presentation are kept; relatesToPrecedingText, showAbove and
        // priority are ignored, whereas the platform uses them to place and order block inlays.
        blockElements += offset to presentation
    }
}
