package dev.editor.ide.lsp.impl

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
    return holder.server.request(argument) {
      block(holder.server.languageServer())
    }
  }
}
