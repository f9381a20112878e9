package dev.j_a.ide.lsp.api.semanticTokens

import com.intellij.openapi.editor.colors.TextAttributesKey

/**
 * Reads every public static field; a field that is not a String throws ClassCastException.
 */
private fun constants(holder: Class<*>): List<String> = holder.fields.map { it.get(null) as String }

/** The semantic token types that lsp4j names, each with its text attributes. */
object SemanticTokenTypes {
    private val attributes = constants(org.eclipse.lsp4j.SemanticTokenTypes::class.java)
        .associateWith { TextAttributesKey.createTextAttributesKey("LSP_SEMANTIC_TOKEN_" + it.uppercase()) }

    @JvmStatic
    fun registeredNames(): List<String> = attributes.keys.toList()

    /**
     * A type that lsp4j does not name gives null.
     */
    fun attributesKey(type: String): TextAttributesKey? = attributes[type]
}

/** The semantic token modifiers the client knows: those that lsp4j names. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = constants(org.eclipse.lsp4j.SemanticTokenModifiers::class.java)
}
