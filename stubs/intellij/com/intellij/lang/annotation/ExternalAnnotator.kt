// IntelliJ Platform stand-in: external annotators, the host's pass that runs them, and their annotations.
package com.intellij.lang.annotation

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

abstract class ExternalAnnotator<InitialInfoType : Any, AnnotationResultType : Any> {
    open fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): InitialInfoType? = null

    open fun doAnnotate(collectedInfo: InitialInfoType): AnnotationResultType? = null

    open fun apply(file: PsiFile, annotationResult: AnnotationResultType, holder: AnnotationHolder) {}

    /** The host's highlighting pass. */
    fun annotate(file: PsiFile, editor: Editor): List<Annotation> {
        val holder = AnnotationHolder()
        // All three phases run at once on the calling thread, and hasErrors is always false; the
        // platform runs doAnnotate in the background and passes whether the file has errors.
        collectInformation(file, editor, false)?.let(::doAnnotate)?.let { apply(file, it, holder) }
        return holder.annotations
    }
}

enum class HighlightSeverity { INFORMATION }

data class Annotation(val severity: HighlightSeverity, val range: TextRange?, val tooltip: String?, val textAttributes: TextAttributesKey?)

class AnnotationHolder {
    val annotations = mutableListOf<Annotation>()

    fun newSilentAnnotation(severity: HighlightSeverity) = AnnotationBuilder(this, Annotation(severity, null, null, null))
}

class AnnotationBuilder internal constructor(private val holder: AnnotationHolder, private var annotation: Annotation) {
    fun range(range: TextRange) = apply { annotation = annotation.copy(range = range) }

    fun tooltip(tooltip: String) = apply { annotation = annotation.copy(tooltip = tooltip) }

    fun textAttributes(key: TextAttributesKey) = apply { annotation = annotation.copy(textAttributes = key) }

    fun create() {
        holder.annotations += annotation
    }
}
