package dev.editor.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag

/** The value sets the client announces: every kind and tag that lsp4j knows. */
object CapabilityValueSets {
    /**
     * entries holds every constant in declaration order, so a newer lsp4j's added kinds are
     * announced with no change here.
     */
    @JvmField val symbolKinds: List<SymbolKind> = SymbolKind.entries
    @JvmField val completionItemKinds: List<CompletionItemKind> = CompletionItemKind.entries
    @JvmField val symbolTags: List<SymbolTag> = SymbolTag.entries
    @JvmField val diagnosticTags: List<DiagnosticTag> = DiagnosticTag.entries
}
