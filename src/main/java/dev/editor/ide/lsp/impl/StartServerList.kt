/*
 * Hands the server handles to the manager's startServers and rethrows any IllegalStateException
 * after passing it through unwrap.
 */
package dev.editor.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

internal suspend fun ServerManager.startServerList(servers: List<ServerHandle<LanguageServer>>) {
	try {
		startServers(servers)
	} catch (e: IllegalStateException) {
		throw unwrap(e)
	}
}

private fun unwrap(e: IllegalStateException): IllegalStateException {
	return e
}
