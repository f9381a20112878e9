/*
 * Runs a suspending action against the holder's server, read when invoked, and returns its result.
 */
package dev.editor.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

internal class ServerActionBridgeLambda(
  val action: suspend (SuspendingIdeLanguageServer) -> Any?,
  val holder: ServerHolder<*>
) {
  suspend operator fun invoke(): Any? {
    return action(holder.server)
  }
}
