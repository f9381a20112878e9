/*
 * Sends partial-result parameters through the supplied suspend function, closing the channel if
 * sending fails.
 */
package dev.editor.ide.lsp.impl

import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

internal suspend fun <T : Any> sendPartialResult(
	sendSuspend: suspend (PartialResultParams) -> Unit,
	partialResultParams: PartialResultParams,
	partialResultChannel: Channel<T>,
) {
	try {
		sendSuspend(partialResultParams)
	} catch (e: Throwable) {
		// Catching Throwable means cancellation also closes the channel, so receivers stop waiting
		// before the exception propagates.
		partialResultChannel.close()
		throw e
	}
}
