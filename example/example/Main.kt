// The example: the host's part, as the IDE does it, printing what the library returns.
package example

import com.intellij.codeInsight.hints.*
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.find.usages.api.*
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.diagnostic.HostOutput
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.*
import com.intellij.psi.PsiManager
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.features.codeLenses.CodeLensInlayHintsProvider
import dev.j_a.ide.lsp.features.documentLink.DocumentLinkExternalAnnotator
import dev.j_a.ide.lsp.features.references.usage.*
import dev.j_a.ide.lsp.features.rename.LanguageServerRenamerFactory
import dev.j_a.ide.lsp.features.selectionRange.LanguageServerExtendWordSelectionHandler
import dev.j_a.ide.lsp.features.semanticToken.SemanticTokensExternalAnnotator
import java.io.File
import java.nio.file.Files
import wordserver.registerWordServerPlugin

fun main() {
    val dir = Files.createTempDirectory("words-project").toFile()
    // a.words defines "greet" and "part", uses both, and holds two links; b.words uses "greet"
    // once more, so usages span two files.
    File(dir, "a.words").writeText("def greet\ndef part\ngreet the world\nsee https://example.org/docs and http://lsp.dev\ngreet part\n")
    File(dir, "b.words").writeText("greet again\n")

    // Registered before the project opens, so the word server's descriptor is already among the
    // extensions when servers are started for the opened file.
    registerWordServerPlugin()

    val project = ProjectManager.getInstance().loadAndOpenProject(dir.path)
    val file = LocalFileSystem.getInstance().findFileByPath(File(dir, "a.words").path)!!
    val editor = FileEditorManager.getInstance(project).openFile(file)
    val psiFile = PsiManager.getInstance(project).findFile(file)!!
    val document = editor.document
    // single() throws unless exactly one server configuration is running.
    val configuration = LanguageServerManager.getInstance(project).serverConfigurations().single()
    val features = ServerFeatures.TextDocument.run { mapOf("codeLens" to codeLens, "references" to references, "rename" to rename) }
    // A null client feature makes isSupported check only the file and the server's announced
    // capabilities.
    println("started ${configuration.descriptor.name}, ${configuration.positionEncoding}: " + features.mapValues { configuration.isSupported(file, it.value, null) })

    fun codeLensesAndTokens() {
        val sink = InlayHintsSinkImpl()
        CodeLensInlayHintsProvider.getCollectorFor(psiFile, editor, NoSettings(), sink)?.collect(psiFile, editor, sink)
        sink.blockElements.forEach { (offset, presentation) -> println("code lens above line ${document.getLineNumber(offset)}: ${presentation.text}") }
        val tokens = SemanticTokensExternalAnnotator().annotate(psiFile, editor)
        // Both !! throw if any token annotation lacks a range or text attributes.
        println("semantic tokens: " + tokens.joinToString { "${it.range!!.substring(document.text)} ${it.textAttributes!!.externalName}" })
    }
    codeLensesAndTokens()
    DocumentLinkExternalAnnotator().annotate(psiFile, editor).forEach { println("link ${it.range} -> ${it.tooltip}") }

    val element = psiFile.findElementAt(document.text.indexOf("greet the"))!!
    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByPath("$dir/b.words")!!)
    val usageType = LanguageServerUsageTypeProvider().getUsageType(psiFile)
    LanguageServerFindUsagesHandlerFactory().createFindUsagesHandler(element, false)!!
        .processElementUsages(element, { println("usage ${it.element.containingFile.virtualFile.name}${it.rangeInElement}, type '$usageType'"); true }, FindUsagesOptions(project))
    val query = LanguageServerUsageSearcher().collectSearchRequests(UsageSearchParameters(project, LanguageServerUsageTargetElement(element)))
    println("symbol usages: " + query.single().findAll())

    val caret = document.getLineStartOffset(1) + 5
    println("selection ranges: " + LanguageServerExtendWordSelectionHandler().select(psiFile.findElementAt(caret)!!, document.charsSequence, caret, editor))

    // The insert appends at the end, and the delete then removes the first line, so the code
    // lenses and tokens printed next start one line higher.
    document.insertString(document.textLength, "part part\n")
    document.deleteString(0, "def greet\n".length)
    println("after an insert and a delete:")
    codeLensesAndTokens()

    // Saving and then waiting for a notification line gives the server time to report the saved
    // change before the next step.
    FileDocumentManager.getInstance().saveAllDocuments()
    HostOutput.await { it.startsWith("notification") }
    File(dir, "c.words").writeText("def more\n")
    // The refresh makes the virtual file system see the file written behind its back; the wait
    // that follows blocks until the host's output names it.
    LocalFileSystem.getInstance().refreshAndFindFileByPath(File(dir, "c.words").path)
    HostOutput.await { "c.words" in it }

    // The context answers only these three keys; any other key gives null.
    val context = DataContext { mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file)[it] }
    // Throwable and not Exception, because a class that fails to load throws a LinkageError, which
    // is an Error.
    try {
        println("renamers: " + LanguageServerRenamerFactory().createRenamers(context))
    } catch (e: Throwable) {
        println("rename unavailable, the renamer failed to load: $e, caused by ${e.cause}")
    }
    // Closes the editor first; disposing the project then disposes its services, which shuts the
    // servers down.
    FileEditorManager.getInstance(project).closeFile(file)
    ProjectManager.getInstance().closeAndDispose(project)
}
