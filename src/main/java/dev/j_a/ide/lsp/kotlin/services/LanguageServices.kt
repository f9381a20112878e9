package dev.j_a.ide.lsp.kotlin.services

import java.util.concurrent.CompletableFuture

/** Sends requests to a language server and suspends until they are answered. */
interface LanguageServices {
    /**
     * The answer is nullable, so every caller must handle a missing result.
     */
    suspend fun <R> request(argument: Any?, block: () -> CompletableFuture<R>): R?
}
