package dev.j_a.ide.lsp.api

/** Identifies a language server among those of a project. */
data class LanguageServerConfigurationId(val id: String)
