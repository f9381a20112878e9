// IntelliJ Platform stand-in: a range of offsets, end excluded.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)

    fun substring(text: String): String = text.substring(startOffset, endOffset)

    override fun toString() = "($startOffset,$endOffset)"
}
