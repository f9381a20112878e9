/*
 * Runs a suspending action against the holder's server, read when invoked, and discards any
 * result.
 */
package dev.editor.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

internal class ServerActionLambda(
  val action: suspend (SuspendingIdeLanguageServer) -> Unit,
  val holder: ServerHolder<*>
) {
  suspend operator fun invoke() {
    action(holder.server)
  }
}
