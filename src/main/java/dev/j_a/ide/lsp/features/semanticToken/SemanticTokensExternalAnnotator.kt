/*
 * Runs semantic-token highlighting through the external annotator's three steps.
 * collectInformation captures the file and the document's version at that moment. doAnnotate loads
 * the tokens for that input, blocking on a cancellable coroutine. apply turns each token whose
 * type has registered text attributes into a silent annotation.
 */
package dev.j_a.ide.lsp.features.semanticToken

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/** Highlights the semantic tokens of a file with the text attributes registered for their types. */
class SemanticTokensExternalAnnotator : ExternalAnnotator<SemanticTokensInput, SemanticTokensResult>() {
    override fun collectInformation(file: PsiFile, editor: Editor, hasErrors: Boolean): SemanticTokensInput? {
        // A file with no virtual file is not annotated.
        val virtualFile = file.virtualFile ?: return null
        // The version is the document's version at collection time, carried to the loader with the
        // input.
        return SemanticTokensInput(file, VersionedTextDocumentIdentifier(virtualFile.url, DocumentUri.lspVersionOf(editor.document)))
    }

    override fun doAnnotate(collectedInfo: SemanticTokensInput): SemanticTokensResult? = runBlockingCancellable {
        val psiFile = collectedInfo.psiFile
        SemanticTokensLoader(collectedInfo, psiFile.project, psiFile.virtualFile, psiFile).load()
    }

    override fun apply(file: PsiFile, annotationResult: SemanticTokensResult, holder: AnnotationHolder) {
        for (token in annotationResult.tokens) {
            // Token types with no registered attributes are skipped.
            val key = SemanticTokenTypes.attributesKey(token.type) ?: continue
            // A silent INFORMATION annotation adds only text attributes, with no message.
            holder.newSilentAnnotation(HighlightSeverity.INFORMATION).range(token.range).textAttributes(key).create()
        }
    }
}
