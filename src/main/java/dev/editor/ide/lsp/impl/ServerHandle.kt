package dev.editor.ide.lsp.impl

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer

/** A server to start, from its descriptor. */
internal class ServerHandle<T : LanguageServer>(val descriptor: LanguageServerDescriptor)
