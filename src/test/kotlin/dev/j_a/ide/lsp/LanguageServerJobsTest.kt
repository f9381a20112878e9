/*
 * Exercises each feature end to end against a word server, in one project opened in a temporary
 * directory. Project, server and directory are shared by every test, so each test writes files
 * under its own names. Most results are checked either through the servers' find-usages answers or
 * by waiting for the expected line in HostOutput.
 */
package dev.j_a.ide.lsp

import com.intellij.codeInsight.hints.*
import com.intellij.find.findUsages.FindUsagesOptions
import com.intellij.find.usages.api.*
import com.intellij.openapi.diagnostic.HostOutput
import com.intellij.openapi.editor.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.*
import com.intellij.psi.*
import com.intellij.usageView.UsageInfo
import dev.editor.ide.lsp.impl.*
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.MessageDisplayType
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.codeLenses.*
import dev.j_a.ide.lsp.features.documentLink.DocumentLinkExternalAnnotator
import dev.j_a.ide.lsp.features.references.usage.*
import dev.j_a.ide.lsp.features.rename.EditorTextInput
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.j_a.ide.lsp.features.selectionRange.LanguageServerExtendWordSelectionHandler
import dev.j_a.ide.lsp.features.semanticToken.*
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import wordserver.WordServerDescriptor
import wordserver.registerWordServerPlugin
import java.awt.EventQueue
import java.io.File
import java.nio.file.Files

/** The jobs from the host's side, against the word server, started once for all. */
class LanguageServerJobsTest {
    companion object {
        private val dir = Files.createTempDirectory("words-test").toFile()
        /**
         * The project is opened and the word-server plugin registered once, when the companion is
         * first used.
         */
        private val project = ProjectManager.getInstance().loadAndOpenProject(dir.path).also { registerWordServerPlugin() }

        /**
         * The file is written on disk, then refreshed into the VFS so the IDE can find it. This
         * also raises the creation event that the watched-file test looks for.
         */
        private fun file(name: String, text: String): VirtualFile {
            File(dir, name).writeText(text)
            return LocalFileSystem.getInstance().refreshAndFindFileByPath(File(dir, name).path)!!
        }

        /**
         * Opening through the editor manager fires fileOpened, which starts the server and sends
         * didOpen.
         */
        private fun open(name: String, text: String): Pair<PsiFile, Editor> = file(name, text).let {
            PsiManager.getInstance(project).findFile(it)!! to FileEditorManager.getInstance(project).openFile(it)
        }

        /**
         * single() fails unless the project has exactly one server configuration.
         */
        private fun configuration() = LanguageServerManager.getInstance(project).serverConfigurations().single()

        /**
         * The processor returns true so the handler keeps delivering usages; the handler must
         * exist for the element.
         */
        private fun usages(element: PsiElement) = mutableListOf<UsageInfo>().also { found ->
            LanguageServerFindUsagesHandlerFactory().createFindUsagesHandler(element, false)!!
                .processElementUsages(element, { found += it; true }, FindUsagesOptions(project))
        }

        /**
         * Exactly one request is expected for a language-server target.
         */
        private fun query(element: PsiElement) =
            LanguageServerUsageSearcher().collectSearchRequests(UsageSearchParameters(project, LanguageServerUsageTargetElement(element))).single()
    }

    @Test
    fun `positions convert to offsets and back in UTF-8, UTF-16 and UTF-32`() {
        // "b" follows a 1-, 2-, 3- and 4-byte UTF-8 character; the last is a surrogate pair in UTF-16
        val document = Document("aé€\uD83D\uDE00b\nx")
        // Each pair gives b's character count in that encoding, as traced in the comment above.
        for ((encoding, character) in listOf(PositionEncoding.UTF8 to 10, PositionEncoding.UTF16 to 5, PositionEncoding.UTF32 to 4)) {
            assertEquals(Position(0, character), encoding.offsetToPosition(document, 5), "$encoding")
            assertEquals(5, encoding.positionToOffset(document, Position(0, character)))
            assertEquals(Position(1, 1), encoding.offsetToPosition(document, 8))
            assertEquals(6, encoding.positionToOffset(document, Position(0, 99)), "past the line's end")
        }
    }

    @Test
    fun `opening a served file starts its server, which knows the document`() {
        val (psiFile, _) = open("start.words", "def go\ngo\n")
        assertEquals(2, query(psiFile.findElementAt(7)!!).findAll().size)
    }

    @Test
    fun `code lenses become block inlays titled by their resolved commands`() {
        val (psiFile, editor) = open("lens.words", "def lensA\ndef lensB\nlensA lensA lensB\n")
        val sink = InlayHintsSinkImpl()
        CodeLensInlayHintsProvider.getCollectorFor(psiFile, editor, NoSettings(), sink)!!.collect(psiFile, editor, sink)
        assertEquals(listOf(4 to "2 references", 14 to "1 references"), sink.blockElements.map { it.first to it.second.text })
        val collector = CodeLensHintsCollector(editor)
        val lens = CodeLens(Range(Position(0, 0), Position(0, 0)), Command("given", "given"), null)
        runBlocking {
            // A lens that already has a command comes back as the same object, with no request
            // sent.
            assertSame(lens, collector.resolveCodeLens(configuration(), lens), "a lens with a command is not resolved")
            // A lens whose resolution yields no command resolves to null.
            assertNull(collector.resolveCodeLens(configuration(), CodeLens(lens.range, null, null)), "resolved without a command")
        }
    }

    @Test
    fun `document links are annotated with their targets, a file without links gets none`() {
        val (psiFile, editor) = open("links.words", "see https://a.example/x and http://b.example\n")
        val annotations = DocumentLinkExternalAnnotator().annotate(psiFile, editor)
        // "see " puts the first link at 4 to 4+19=23. " and " puts the second at 28 to 28+16=44.
        assertEquals(listOf(TextRange(4, 23) to "https://a.example/x", TextRange(28, 44) to "http://b.example"), annotations.map { it.range to it.tooltip })
        val (plain, plainEditor) = open("plain.words", "no links\n")
        assertEquals(emptyList<Any>(), DocumentLinkExternalAnnotator().annotate(plain, plainEditor))
    }

    @Test
    fun `inserts and deletes reach the server intact`() {
        val (psiFile, editor) = open("edit.words", "def syncA\nsyncA\n")
        // The text becomes "def syncA\nsyncA\nx syncA\n".
        editor.document.insertString(editor.document.textLength, "x syncA\n")
        // Dropping "def " leaves "syncA\nsyncA\nx syncA\n".
        editor.document.deleteString(0, 4)
        // syncA sits at 0, 6 and 14. Matching ranges prove the server applied both the insert and
        // the delete.
        assertEquals(listOf(TextRange(0, 5), TextRange(6, 11), TextRange(14, 19)), query(psiFile.findElementAt(0)!!).findAll().map { (it as PsiUsage).range })
    }

    @Test
    fun `only the files on disk that a registered pattern matches are sent, with their change type`() {
        open("watch.words", "\n")
        // Waits until the server's watcher registration has reached the holder, since events
        // before that are not sent.
        while (configuration().holder.watchedFiles.isEmpty()) Thread.sleep(20)
        file("outside.txt", "x")
        file("inside.words", "x")
        // inside.words matches a registered pattern and is reported as Created.
        HostOutput.await { it.endsWith("watched file Created: file://$dir/inside.words") }
        // outside.txt matches no pattern, so no line may name it.
        assertFalse(HostOutput.lines.any { "outside.txt" in it })
    }

    @Test
    fun `usages come through the handler factory and the symbol search, none for a caret on no word`() {
        val (psiFile, _) = open("usages.words", "def findMe\nfindMe  findMe\n")
        val found = usages(psiFile.findElementAt(11)!!)
        // findMe is used at 11 to 17 and, after two spaces, at 19 to 25; the handler leaves out
        // the declaration.
        assertEquals(listOf(TextRange(11, 17), TextRange(19, 25)), found.map { it.rangeInElement })
        assertSame(LanguageServerUsageTypes.reference, LanguageServerUsageTypeProvider().getUsageType(found[0].element))
        val query = query(psiFile.findElementAt(11)!!)
        // The symbol search includes the declaration, giving three usages.
        assertEquals(3, query.findAll().size, "the declaration included")
        // The declaration at 4 to 10 comes first.
        assertEquals(TextRange(4, 10), (query.findFirst() as PsiUsage).range)
        // Offset 17 is a space, so the server finds no symbol and no usages.
        assertEquals(emptyList<UsageInfo>(), usages(psiFile.findElementAt(17)!!))
    }

    @Test
    fun `extend selection gives the server's ranges innermost first, none for a caret on no word`() {
        val (psiFile, editor) = open("select.words", "one\ntwo  three\n")
        val handler = LanguageServerExtendWordSelectionHandler()
        assertTrue(handler.canSelect(psiFile.findElementAt(9)!!))
        assertEquals(listOf(TextRange(9, 14), TextRange(4, 14), TextRange(0, 15)), handler.select(psiFile.findElementAt(9)!!, editor.document.charsSequence, 9, editor))
        // Offset 8 is a space between words, so the server gives no ranges.
        assertEquals(emptyList<TextRange>(), handler.select(psiFile.findElementAt(8)!!, editor.document.charsSequence, 8, editor))
    }

    @Test
    fun `semantic tokens are highlighted, a load by delta equals a full load, a stale version loads nothing`() {
        val (psiFile, editor) = open("tokens.words", "def tok\ntok x\n")
        val annotator = SemanticTokensExternalAnnotator()
        assertEquals(listOf("def KEYWORD", "tok FUNCTION", "tok FUNCTION", "x VARIABLE"),
            annotator.annotate(psiFile, editor).map { it.range!!.substring(editor.document.text) + " " + it.textAttributes!!.externalName.substringAfterLast('_') })
        // Gives "def tok\ndef y\ny tok x\n". The service already holds a result for this file, so
        // the next load can ask for a delta.
        editor.document.insertString(8, "def y\ny ")
        val delta = annotator.doAnnotate(annotator.collectInformation(psiFile, editor, false)!!)!!.tokens
        // A fresh service holds no earlier result and loads in full; both loads must decode to the
        // same tokens.
        assertEquals(runBlocking { SemanticTokensService(project).loadSemanticTokens(psiFile.virtualFile, editor.document) }!!.tokens, delta)
        // One version below the document's current one.
        val stale = VersionedTextDocumentIdentifier(psiFile.virtualFile.url, DocumentUri.lspVersionOf(editor.document) - 1)
        // A load for a version that is not current yields no result.
        assertNull(annotator.doAnnotate(SemanticTokensInput(psiFile, stale)))
    }

    @Test
    fun `a workspace edit applies each document's edits from the last back, and renames a file`() {
        val a = file("a.words", "one two\nthree\n")
        val b = file("b.words", "four five\n")
        fun edit(line: Int, start: Int, end: Int, text: String) = TextEdit(Range(Position(line, start), Position(line, end)), text)
        fun change(file: VirtualFile, vararg edits: TextEdit) =
            Either.forLeft<TextDocumentEdit, ResourceOperation>(TextDocumentEdit(VersionedTextDocumentIdentifier(file.url, null), edits.toList()))
        // In a.words the three edits give "1 2\r\n3\n". The editor document stores the line break
        // as \n. b.words gains "zero " at 0, and "five" (5 to 9) becomes "5". Then b is renamed.
        WorkspaceEditApplier.applyWorkspaceEdit(PositionEncoding.UTF16, WorkspaceEdit(listOf(
            change(a, edit(0, 0, 3, "1"), edit(0, 4, 7, "2\r\n"), edit(1, 0, 5, "3")),
            change(b, edit(0, 0, 0, "zero "), edit(0, 5, 9, "5")),
            Either.forRight(RenameFile(b.url, "file://$dir/c.words")),
        )))
        assertEquals("1 2\n\n3\n", FileDocumentManager.getInstance().getDocument(a).text)
        assertEquals("zero four 5\n", FileDocumentManager.getInstance().getDocument(b).text)
        // The VirtualFile object b stays valid after the rename and now carries the new name.
        assertEquals("c.words", b.name)
        assertFalse(File(dir, "b.words").exists())
    }

    @Test
    fun `linked editing writes the new text to every linked range`() {
        val (psiFile, editor) = open("linked.words", "tag x tag\n")
        val ranges = LinkedEditingRanges(listOf(Range(Position(0, 0), Position(0, 3)), Range(Position(0, 6), Position(0, 9))))
        // The input dialog is stubbed to answer "box".
        Messages.testInputDialog = { "box" }
        val target = LinkedEditingRangeTarget("tag", DocumentUri.of(psiFile.virtualFile), 0, configuration().id, ranges)
        // Runs on the event dispatch thread, which applyLinkedEditing asserts.
        EventQueue.invokeAndWait { EditorTextInput.applyLinkedEditing(editor, target) }
        // Both ranges, 0 to 3 and 6 to 9, are replaced in one command.
        assertEquals("box x box\n", editor.document.text)
    }

    @Test
    fun `server messages become notifications of their type, or dialogs`() {
        val (_, editor) = open("saved.words", "\n")
        // The save sends didSave. The server's reply appears as an INFORMATION notification
        // carrying the file's word count.
        editor.document.insertString(0, "two words")
        FileDocumentManager.getInstance().saveDocument(editor.document)
        HostOutput.await { it.startsWith("notification INFORMATION") && it.endsWith("saved.words saved: 2 words") }
        // A second client for the same descriptor, driven directly with showMessage calls.
        val client = LanguageClientImpl(project, WordServerDescriptor)
        client.showMessage(MessageParams(MessageType.Error, "broken"))
        client.showMessage(MessageParams(MessageType.Warning, "careful"))
        HostOutput.await { it == "notification ERROR [Language Server Messages] Word server: broken" }
        HostOutput.await { it == "notification WARNING [Language Server Messages] Word server: careful" }
        val support = WordServerDescriptor.clientCustomization.windowUserInterfaceSupport
        // Asking for Dialog display turns the same kind of message into a dialog instead of a
        // notification.
        ShowMessageLambda(MessageParams(MessageType.Info, "asked"), MessageDisplayType.Dialog, support, "Word server", client).invoke()
        HostOutput.await { it == "dialog [information] Word server: asked" }
    }
}
