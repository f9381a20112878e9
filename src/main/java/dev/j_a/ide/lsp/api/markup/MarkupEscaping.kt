package dev.j_a.ide.lsp.api.markup

/** Escapes text for the markup that the IDE shows. */
object MarkupEscaping {
    /**
     * Each character is escaped once, so no output is escaped twice: a<b & "c" becomes a&lt;b
     * &amp; &quot;c&quot;.
     */
    fun escapeForHtml(text: String): String = buildString {
        for (c in text) {
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }
}
