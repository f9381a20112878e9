package dev.j_a.ide.lsp

/** Ids that stay apart from those of other plugins, prefixed with the library's package. */
object UniquePluginId {
    /**
     * For example, create("x") gives "dev.j_a.ide.lsp.x".
     */
    fun create(id: String): String = "dev.j_a.ide.lsp.$id"
}
