package dev.j_a.ide.lsp.api.clientCapabilities

/** A feature of the client that a descriptor may turn off. */
class ClientFeature(val name: String)

/** The client's features, all on unless a descriptor turns them off. */
object ClientFeatures {
    object TextDocument {
        /**
         * ClientFeature has no equals, so features compare by identity: descriptors must pass
         * these instances, not new ones with the same name.
         */
        val codeLens = ClientFeature("codeLens")
        val documentLink = ClientFeature("documentLink")
        val references = ClientFeature("references")
        val selectionRange = ClientFeature("selectionRange")
        val semanticTokens = ClientFeature("semanticTokens")
        val rename = ClientFeature("rename")
        val linkedEditingRanges = ClientFeature("linkedEditingRanges")
    }
}
