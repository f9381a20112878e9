/*
 * Fetches semantic tokens from the first server that supports them and decodes them into document
 * ranges. After each answer it keeps the result id and the raw integers per document URI. When a
 * previous result exists and the server's full option allows deltas, the next load asks for a
 * delta against that id and applies the edits to the kept integers. SemanticTokensInput and
 * SemanticTokensResult carry a request and its answer between the annotator's steps.
 */
package dev.j_a.ide.lsp.features.semanticToken

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SemanticTokensEdit
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import java.util.concurrent.ConcurrentHashMap

/** The PSI file whose tokens are loaded, at the document version they are asked for. */
class SemanticTokensInput(val psiFile: PsiFile, val documentIdentifier: VersionedTextDocumentIdentifier)

/**
 * range is in document offsets; type is a name from the server's legend.
 */
data class SemanticToken(val range: TextRange, val type: String)

class SemanticTokensResult(val tokens: List<SemanticToken>)

/** Loads semantic tokens: in full first, then as deltas where the server offers them. */
internal class SemanticTokensService(private val project: Project) {
    /**
     * The still-encoded integers as last received or rebuilt, together with the server's id for
     * them.
     */
    private class Previous(val resultId: String, val data: List<Int>)

    /**
     * Keyed by document URI and shared by every load through this project service.
     */
    private val previous = ConcurrentHashMap<String, Previous>()

    suspend fun loadSemanticTokens(file: VirtualFile, document: Document): SemanticTokensResult? {
        val configuration = LanguageServerManager.getInstance(project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.semanticTokens, ClientFeatures.TextDocument.semanticTokens)
        }.firstOrNull() ?: return null
        val identifier = DocumentUri.of(file).asIdentifier()
        val provider = configuration.holder.capabilities.semanticTokensProvider
        val last = previous[identifier.uri]
        /**
         * A delta is asked for only with a kept result and a full option given as options with
         * delta set to true. A bare boolean full always asks for the whole set.
         */
        val (resultId, data) = if (last != null && provider.full?.let { it.isRight && it.right.delta == true } == true) {
            // A null answer returns null and leaves the kept result as it was.
            val answer = configuration.sendRequestAsync { SemanticTokensDeltaRequest(identifier, last.resultId)(it) } ?: return null
            // A delta request may still be answered with a whole token set, which replaces the
            // kept integers.
            if (answer.isLeft) answer.left.resultId to answer.left.data
            else answer.right.resultId to applyEdits(last.data, answer.right.edits)
        } else {
            val answer = configuration.sendRequestAsync { SemanticTokensRequest(identifier)(it) } ?: return null
            answer.resultId to answer.data
        }
        /**
         * Without a result id nothing can be diffed against, so the entry is dropped and the next
         * load asks for the whole set.
         */
        if (resultId != null) previous[identifier.uri] = Previous(resultId, data) else previous.remove(identifier.uri)
        return SemanticTokensResult(decode(configuration, document, data))
    }

    /** Returns [data] with [edits] applied; each edit's start refers to [data] as it was before any of them. */
    private fun applyEdits(data: List<Int>, edits: List<SemanticTokensEdit>): List<Int> {
        val result = data.toMutableList()
        // Applied from the highest start down, so the lower starts still point at the same places.
        // On [a,b,c,d,e], the edit (start 3, delete 2) gives [a,b,c]. Then (start 1, delete 1,
        // data [x]) gives [a,x,c].
        for (edit in edits.sortedByDescending { it.start }) {
            result.subList(edit.start, edit.start + edit.deleteCount).clear()
            // An edit with null data only deletes.
            result.addAll(edit.start, edit.data.orEmpty())
        }
        return result
    }

    private fun decode(configuration: LanguageServerConfiguration<*>, document: Document, data: List<Int>): List<SemanticToken> {
        val legend = configuration.holder.capabilities.semanticTokensProvider.legend
        val tokens = mutableListOf<SemanticToken>()
        var line = 0
        var character = 0
        // Per LSP, each token is five integers: line delta, start delta, length, type index and
        // modifiers. Integers left over after the last full group of five are ignored.
        for (i in 0 until data.size / 5 * 5 step 5) {
            line += data[i]
            character = if (data[i] == 0) character + data[i + 1] else data[i + 1]
            // A type index outside the legend drops that token; the modifiers are never read.
            val type = legend.tokenTypes.getOrNull(data[i + 3]) ?: continue
            val start = configuration.positionEncoding.positionToOffset(document, Position(line, character))
            // The end is the start character plus the length; positionToOffset stops it at the
            // line's end.
            val end = configuration.positionEncoding.positionToOffset(document, Position(line, character + data[i + 2]))
            tokens += SemanticToken(TextRange(start, end), type)
        }
        return tokens
    }

    companion object {
        /**
         * One instance per project, obtained from the project's service container.
         */
        fun getInstance(project: Project): SemanticTokensService = project.getService(SemanticTokensService::class.java)
    }
}
