/*
 * Converts between document offsets and LSP positions, whose character counts depend on the
 * encoding a server uses. Both directions walk a line from its start one code point at a time and
 * add that code point's size in the encoding's units. A character outside the Basic Multilingual
 * Plane therefore counts 4 in UTF-8, 2 in UTF-16 and 1 in UTF-32. rangeToTextRange applies
 * positionToOffset to both ends of a range.
 */
package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PositionEncodingKind
import org.eclipse.lsp4j.Range

/** How a server counts a line's characters: UTF-8 bytes, UTF-16 units or code points. */
enum class PositionEncoding(val kind: String) {
    UTF8(PositionEncodingKind.UTF8),
    UTF16(PositionEncodingKind.UTF16),
    UTF32(PositionEncodingKind.UTF32);

    /**
     * On "aé€😀b", offset 5 (just before b) is character 1+2+3+4=10 in UTF-8, 1+1+1+2=5 in UTF-16
     * and 4 in UTF-32.
     */
    fun offsetToPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        val text = document.charsSequence
        var index = document.getLineStartOffset(line)
        var character = 0
        while (index < offset) {
            val codePoint = Character.codePointAt(text, index)
            character += units(codePoint)
            index += Character.charCount(codePoint)
        }
        return Position(line, character)
    }

    /** Returns the document offset of [position]; a character past its line's end stops at that end. */
    fun positionToOffset(document: Document, position: Position): Int {
        // A line beyond the last one maps to the end of the document.
        if (position.line >= document.lineCount) return document.textLength
        val text = document.charsSequence
        val lineEnd = document.getLineEndOffset(position.line)
        var offset = document.getLineStartOffset(position.line)
        var character = 0
        // The walk stops at the line's end, before its line break. A character that falls inside a
        // code point rounds up past it: in UTF-8 on "aé", character 2 gives offset 2.
        while (offset < lineEnd && character < position.character) {
            val codePoint = Character.codePointAt(text, offset)
            character += units(codePoint)
            offset += Character.charCount(codePoint)
        }
        return offset
    }

    private fun units(codePoint: Int): Int = when (this) {
        // The UTF-8 byte count of the code point: 1 below 0x80, 2 below 0x800, 3 below 0x10000,
        // else 4.
        UTF8 -> if (codePoint < 0x80) 1 else if (codePoint < 0x800) 2 else if (codePoint < 0x10000) 3 else 4
        UTF16 -> Character.charCount(codePoint)
        UTF32 -> 1
    }

    companion object {
        /**
         * A missing or unknown kind falls back to UTF-16, the LSP default.
         */
        fun of(kind: String?): PositionEncoding = entries.firstOrNull { it.kind == kind } ?: UTF16
    }
}

fun PositionEncoding.rangeToTextRange(document: Document, range: Range): TextRange =
    TextRange(positionToOffset(document, range.start), positionToOffset(document, range.end))
