/*
 * Starts language servers for a project and keeps their configurations by id. startServersFor
 * picks the registered descriptors that accept a file and are not yet in the map, then hands them
 * to startServerList. startServers launches each given server on the IO dispatcher in parallel and
 * waits for all of them. Each start spawns the process, connects lsp4j over its streams and sends
 * initialize. Only after the answer does it store the configuration and send initialized. dispose
 * cancels the shared scope and asks each server to shut down and exit.
 */
package dev.editor.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerConfigurationId
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Starts the servers of the registered descriptors for a project, and keeps those running. */
internal class ServerManager(private val project: Project) : LanguageServerManager, Disposable {
    /**
     * Concurrent because parallel starts write to it from IO threads while readers may iterate it.
     */
    private val configurations = ConcurrentHashMap<LanguageServerConfigurationId, LanguageServerConfiguration<*>>()

    /**
     * SupervisorJob keeps one failed child from cancelling the others. LanguageClientImpl also
     * launches its registration work in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun serverConfigurations(): List<LanguageServerConfiguration<*>> = configurations.values.toList()

    override fun findServerConfiguration(id: LanguageServerConfigurationId): LanguageServerConfiguration<*>? = configurations[id]

    suspend fun startServersFor(file: VirtualFile) {
        val servers = LanguageServerDescriptor.EP_NAME.extensionList
            .filter { it.isSupported(file) && !configurations.containsKey(it.id) }
            .map { ServerHandle<LanguageServer>(it) }
        if (servers.isNotEmpty()) startServerList(servers)
    }

    suspend fun startServers(servers: List<ServerHandle<LanguageServer>>) {
        // coroutineScope waits for every start; if one throws, the other starts are cancelled and
        // awaitAll rethrows that failure.
        coroutineScope { servers.map { async(Dispatchers.IO) { start(it.descriptor) } }.awaitAll() }
    }

    private suspend fun start(descriptor: LanguageServerDescriptor) {
        // stderr is inherited so the server's errors appear on the IDE's own stderr, while stdout
        // stays free for the protocol.
        val process = ProcessBuilder(descriptor.createCommandLine()).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val client = LanguageClientImpl(project, descriptor)
        // The process's inputStream is the server's stdout. Messages are read on the shared daemon
        // pool.
        val launcher = LSPLauncher.createClientLauncher(client, process.inputStream, process.outputStream, executor, null)
        // Listening starts before any request; otherwise the answer to initialize would never be
        // read.
        launcher.startListening()
        val server = SuspendingIdeLanguageServer(launcher.remoteProxy)
        val params = InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            // The single workspace folder is the project's base path, written as a file URI.
            workspaceFolders = listOf(WorkspaceFolder("file://${project.basePath}", project.name))
            capabilities = clientCapabilities()
        }
        // A null answer throws IllegalStateException naming the server, and nothing is stored.
        val result = checkNotNull(server.request(params) { launcher.remoteProxy.initialize(params) }) { "${descriptor.name} did not initialize" }
        val configuration = LanguageServerConfiguration(project, descriptor, ServerHolder<LanguageServer>(server, result.capabilities, process))
        // The client gets its configuration before initialized is sent, because the server may
        // send registerCapability right after initialized, and that reads this field.
        client.configuration = configuration
        // Stored before initialized, so lookups by id already find the server when it starts
        // sending.
        configurations[descriptor.id] = configuration
        launcher.remoteProxy.initialized(InitializedParams())
        LOG.info("${descriptor.name} started")
    }

    /**
     * A LinkageError from the factory, such as a missing or incompatible class, falls back to an
     * empty ClientCapabilities and is logged as a warning.
     */
    private fun clientCapabilities(): ClientCapabilities = try {
        ClientCapabilitiesFactory.createClientCapabilities()
    } catch (e: LinkageError) {
        LOG.warn("client capabilities unavailable, announcing the defaults", e)
        ClientCapabilities()
    }

    override fun dispose() {
        // Cancelling first stops pending coroutines in the scope, such as registration work,
        // before the servers go away.
        scope.cancel()
        for (configuration in configurations.values) {
            // shutdown is awaited for up to 5 seconds, and exit is sent only if it answered in
            // time. runCatching keeps one failing server from stopping the others' shutdown.
            runCatching { configuration.holder.server.languageServer().run { shutdown().get(5, TimeUnit.SECONDS).also { exit() } } }
        }
        configurations.clear()
    }

    companion object {
        private val LOG = Logger.getInstance(ServerManager::class.java)
        /**
         * Daemon threads keep the JVM from waiting on readers, and a cached pool grows with the
         * number of servers.
         */
        private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

        /**
         * The same project service that LanguageServerManager.getInstance returns.
         */
        fun getInstance(project: Project): ServerManager = project.getService(ServerManager::class.java)
    }
}
