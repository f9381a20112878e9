// Stand-in language server for the example and the tests: an LSP server on lsp4j, run over stdio, for a word language.
// Words are [A-Za-z_][A-Za-z0-9_]*; a line "def NAME" declares NAME. Every answer is computed from the open texts.
package wordserver

import com.google.gson.JsonPrimitive
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess

private val WORD = Regex("[A-Za-z_][A-Za-z0-9_]*")
private val DEF = Regex("(?m)^def ([A-Za-z_][A-Za-z0-9_]*)")
private val URL = Regex("https?://\\S+")

fun main() {
    val server = WordLanguageServer()
    val launcher = LSPLauncher.createServerLauncher(server, System.`in`, System.out)
    server.client = launcher.remoteProxy
    launcher.startListening().get()
    exitProcess(0)
}

private fun offset(text: String, position: Position): Int {
    var start = 0
    repeat(position.line) { start = text.indexOf('\n', start) + 1 }
    // A character past the end of its line runs on into the following lines, where LSP says it
    // falls back to the end of that line.
    return minOf(start + position.character, text.length)
}

private fun position(text: String, offset: Int): Position {
    val lineStart = text.lastIndexOf('\n', offset - 1) + 1
    return Position(text.substring(0, lineStart).count { it == '\n' }, offset - lineStart)
}

private fun range(text: String, start: Int, end: Int) = Range(position(text, start), position(text, end))

private fun range(text: String, range: IntRange) = range(text, range.first, range.last + 1)

class WordLanguageServer : LanguageServer {
    lateinit var client: LanguageClient
    private val texts = ConcurrentHashMap<String, String>()
    private val tokensByResultId = ConcurrentHashMap<String, List<Int>>()

    private fun text(document: TextDocumentIdentifier) = texts[document.uri].orEmpty()

    private fun wordAt(text: String, position: Position) = WORD.findAll(text).firstOrNull { offset(text, position) in it.range }

    private val documents = object : TextDocumentService {
        override fun didOpen(params: DidOpenTextDocumentParams) {
            texts[params.textDocument.uri] = params.textDocument.text
        }

        override fun didChange(params: DidChangeTextDocumentParams) {
            texts.compute(params.textDocument.uri) { _, old ->
                params.contentChanges.fold(old.orEmpty()) { text, change ->
                    if (change.range == null) change.text
                    else text.replaceRange(offset(text, change.range.start), offset(text, change.range.end), change.text)
                }
            }
        }

        override fun didClose(params: DidCloseTextDocumentParams) {
            texts.remove(params.textDocument.uri)
        }

        override fun didSave(params: DidSaveTextDocumentParams) {
            val text = text(params.textDocument)
            client.showMessage(MessageParams(MessageType.Info, "${params.textDocument.uri} saved: ${WORD.findAll(text).count()} words"))
        }

        override fun codeLens(params: CodeLensParams) = text(params.textDocument).let { text ->
            completedFuture(DEF.findAll(text).map { CodeLens(range(text, it.groups[1]!!.range), null, JsonPrimitive(it.groupValues[1])) }.toList())
        }

        override fun resolveCodeLens(unresolved: CodeLens): java.util.concurrent.CompletableFuture<CodeLens> {
            val name = (unresolved.data as? JsonPrimitive)?.asString ?: return completedFuture(unresolved)
            val uses = texts.values.sumOf { text -> WORD.findAll(text).count { it.value == name } - DEF.findAll(text).count { it.groupValues[1] == name } }
            unresolved.command = Command("$uses references", "words.references")
            return completedFuture(unresolved)
        }

        override fun documentLink(params: DocumentLinkParams) = text(params.textDocument).let { text ->
            completedFuture(URL.findAll(text).map { DocumentLink(range(text, it.range), it.value) }.toList())
        }

        override fun references(params: ReferenceParams) = completedFuture(wordAt(text(params.textDocument), params.position)?.let { word ->
            texts.flatMap { (uri, text) ->
                val declarations = DEF.findAll(text).map { it.groups[1]!!.range.first }.toSet()
                WORD.findAll(text).filter { it.value == word.value && (params.context.isIncludeDeclaration || it.range.first !in declarations) }
                    .map { Location(uri, range(text, it.range)) }.toList()
            }
        }.orEmpty())

        // A position outside any word is dropped, so the results no longer line up with the
        // positions by index, where LSP asks for one result per position, with an empty range at
        // the position if need be.
        override fun selectionRange(params: SelectionRangeParams) = text(params.textDocument).let { text ->
            completedFuture(params.positions.mapNotNull { position ->
                val word = wordAt(text, position) ?: return@mapNotNull null
                val lineStart = text.lastIndexOf('\n', word.range.first) + 1
                val lineEnd = text.indexOf('\n', word.range.first).let { if (it < 0) text.length else it }
                SelectionRange(range(text, word.range), SelectionRange(range(text, lineStart, lineEnd), SelectionRange(range(text, 0, text.length), null)))
            })
        }

        override fun semanticTokensFull(params: SemanticTokensParams) = completedFuture(tokens(text(params.textDocument)))

        override fun semanticTokensFullDelta(params: SemanticTokensDeltaParams) = tokens(text(params.textDocument)).let { current ->
            val previous = tokensByResultId[params.previousResultId]
                ?: return@let completedFuture(Either.forLeft<SemanticTokens, SemanticTokensDelta>(current))
            val data = current.data
            val prefix = previous.zip(data).takeWhile { (a, b) -> a == b }.size
            var suffix = 0
            while (suffix < minOf(previous.size, data.size) - prefix && previous[previous.size - 1 - suffix] == data[data.size - 1 - suffix]) suffix++
            val edit = SemanticTokensEdit(prefix, previous.size - prefix - suffix, data.subList(prefix, data.size - suffix))
            completedFuture(Either.forRight<SemanticTokens, SemanticTokensDelta>(SemanticTokensDelta(listOf(edit), current.resultId)))
        }
    }

    // "def" is a keyword, a declared name a function, any other word a variable
    private fun tokens(text: String): SemanticTokens {
        val definitions = DEF.findAll(text).toList()
        val declared = definitions.map { it.groupValues[1] }.toSet()
        val data = mutableListOf<Int>()
        var last = Position(0, 0)
        for (word in WORD.findAll(text)) {
            val start = position(text, word.range.first)
            val type = if (definitions.any { it.range.first == word.range.first }) 0 else if (word.value in declared) 1 else 2
            val modifiers = if (definitions.any { it.groups[1]!!.range.first == word.range.first }) 1 else 0
            val deltaLine = start.line - last.line
            data += listOf(deltaLine, if (deltaLine == 0) start.character - last.character else start.character, word.value.length, type, modifiers)
            last = start
        }
        val resultId = (tokensByResultId.size + 1).toString()
        tokensByResultId[resultId] = data
        return SemanticTokens(resultId, data)
    }

    private val workspace = object : WorkspaceService {
        override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}

        override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = params.changes.forEach {
            client.logMessage(MessageParams(MessageType.Log, "watched file ${it.type}: ${it.uri}"))
        }
    }

    override fun initialize(params: InitializeParams) = completedFuture(InitializeResult(ServerCapabilities().apply {
        setTextDocumentSync(TextDocumentSyncOptions().apply { openClose = true; change = TextDocumentSyncKind.Incremental; setSave(SaveOptions(false)) })
        codeLensProvider = CodeLensOptions(true)
        documentLinkProvider = DocumentLinkOptions()
        setReferencesProvider(true)
        setSelectionRangeProvider(true)
        val legend = SemanticTokensLegend(listOf("keyword", "function", "variable"), listOf("declaration"))
        semanticTokensProvider = SemanticTokensWithRegistrationOptions(legend, SemanticTokensServerFull(true))
    }))

    override fun initialized(params: InitializedParams) {
        val watchers = DidChangeWatchedFilesRegistrationOptions(listOf(FileSystemWatcher(Either.forLeft("**/*.words"))))
        client.registerCapability(RegistrationParams(listOf(Registration("words-watcher", "workspace/didChangeWatchedFiles", watchers))))
    }

    override fun shutdown() = completedFuture<Any>(null)

    // Exits with code 0 even when no shutdown came first, where LSP asks for code 1 in that case.
    override fun exit() = exitProcess(0)

    override fun getTextDocumentService() = documents

    override fun getWorkspaceService() = workspace
}
