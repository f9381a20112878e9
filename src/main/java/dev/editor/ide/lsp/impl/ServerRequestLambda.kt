package dev.editor.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.LanguageServices
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

internal class ServerRequestLambda<T : Any>(
  private val holder: ServerHolder<*>,
  private val argument: Any?,
  private val block: (LanguageServer) -> CompletableFuture<T>,
) {
  /**
   * Sends a request through the holder's server; [block] is always applied to
   * the holder's current language server, not to the lambda's own argument.
   */
  suspend operator fun invoke(): T? {
    @Suppress("UNCHECKED_CAST")
    return (holder.server as LanguageServices).request(argument) {
      block(holder.server.languageServer())
    } as T?
  }
}
