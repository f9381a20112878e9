/*
 * Sends a request through the holder's server with argument, where block is given that server's
 * language server, both looked up when invoked.
 */
package dev.editor.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

internal class ServerRequestBridgeLambda<T : Any>(
  private val holder: ServerHolder<*>,
  private val argument: Any?,
  private val block: (LanguageServer) -> CompletableFuture<T>,
) {
  suspend operator fun invoke(): T? {
    return holder.server.request(argument) {
      block(holder.server.languageServer())
    }
  }
}
