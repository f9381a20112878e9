/*
 * Shows language-server code lenses as text blocks above editor lines. The collector handles only
 * the file element: it asks every server configuration that supports code lenses for this file for
 * its lenses and resolves any lens that has no command yet. It then adds each lens title as a
 * block inlay at the lens's start position. Server calls run in a blocking, cancellable coroutine
 * under read access.
 */
package dev.j_a.ide.lsp.features.codeLenses

import com.intellij.codeInsight.hints.FactoryInlayHintsCollector
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

class CodeLensHintsCollector(editor: Editor) : FactoryInlayHintsCollector(editor) {
    override fun collect(
        element: PsiElement,
        editor: Editor,
        sink: InlayHintsSink,
    ): Boolean {
        // Only the file element does any work; returning true for other elements lets the
        // traversal continue.
        if (element !is PsiFile) return true

        // Reading the document and PSI here needs read access.
        ThreadingAssertions.assertReadAccess()

        // Blocks the calling thread until all server requests finish, and stops when the
        // surrounding progress is cancelled.
        runBlockingCancellable {
            // A file with no backing virtual file gets no lenses.
            val virtualFile = element.virtualFile ?: return@runBlockingCancellable
            val project = element.project

            LanguageServerManager.getInstance(project).serverConfigurations()
                .filter { serverConfiguration ->
                    serverConfiguration.isSupported(
                        virtualFile,
                        ServerFeatures.TextDocument.codeLens,
                        ClientFeatures.TextDocument.codeLens
                    )
                }
                .forEach { configuration ->
                    val params = CodeLensParams(TextDocumentIdentifier(virtualFile.url))
                    // A null server response is treated as no lenses.
                    val codeLenses = configuration.sendRequestAsync { server ->
                        server.textDocumentService.codeLens(params)
                    } ?: emptyList()

                    for (unresolved in codeLenses) {
                        // Each lens may send a resolve request, so cancellation is checked before
                        // each one.
                        ProgressManager.checkCanceled()
                        val resolved = resolveCodeLens(configuration, unresolved)
                        if (resolved != null) {
                            val start = unresolved.range.start
                            sink.addBlockElement(
                                editor.document.getLineStartOffset(start.line) + start.character,
                                relatesToPrecedingText = true,
                                showAbove = true,
                                priority = 1,
                                presentation = factory.text(checkNotNull(resolved.command).title),
                            )
                        }
                    }
                }
        }

        // False stops the traversal after the file element, so one call covers the whole file.
        return false
    }

    // Returns the lens as is when it already has a command, otherwise asks the server to resolve it.
    internal suspend fun resolveCodeLens(
        configuration: LanguageServerConfiguration<*>,
        codeLens: CodeLens,
    ): CodeLens? {
        if (codeLens.hasCommand()) return codeLens

        val resolved = configuration.sendRequestAsync<CodeLens> { server: SuspendingLanguageServer<out LanguageServer> ->
            server.textDocumentService.codeLensResolve(codeLens)
        }

        // Returns null when the server gives nothing back or the result still has no command, and
        // the caller then skips the lens.
        return if (resolved != null && resolved.hasCommand()) resolved else null
    }

    /**
     * A command with only a title does not count; its command identifier must be set.
     */
    private fun CodeLens.hasCommand(): Boolean = command?.command != null
}
