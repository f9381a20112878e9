/*
 * Filters file events on disk by the watchers a server registered, and sends the matching ones as
 * one didChangeWatchedFiles. sendRegistration stores the watchers and puts the applier into the
 * server holder's watchedFiles under its registration id. There
 * DocumentSynchronizationListener.after finds it and calls apply for each batch of events.
 */
package dev.j_a.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.newvfs.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.VFileEvent
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.WatchKind
import java.nio.file.FileSystems
import java.nio.file.Path

/** Sends a server the file changes on disk that the watchers of one registration match. */
internal class SendDidChangeWatchedFilesChangeApplier(private val registrationId: String) {
    /**
     * Replaced as a whole by each sendRegistration. It stays empty until then, so apply sends
     * nothing before a registration.
     */
    private var watchers: List<FileSystemWatcher> = emptyList()

    suspend fun apply(configuration: LanguageServerConfiguration<*>, events: List<VFileEvent>) {
        // Create, content-change and delete events map to the three LSP change types. An event is
        // kept only if some watcher accepts both its path and its type.
        val changes = events.mapNotNull { event ->
            val type = when (event) {
                is VFileCreateEvent -> FileChangeType.Created
                is VFileContentChangeEvent -> FileChangeType.Changed
                is VFileDeleteEvent -> FileChangeType.Deleted
            }
            if (watchers.any { it.matches(event.path, type) }) FileEvent(event.file.url, type) else null
        }
        // One notification per batch, and none when nothing matched.
        if (changes.isNotEmpty()) configuration.sendNotification { WatchedFilesChangeNotifier(changes).notify(it) }
    }

    fun sendRegistration(configuration: LanguageServerConfiguration<*>, watchers: List<FileSystemWatcher>) {
        this.watchers = watchers
        // A later registration under the same id replaces this entry in the map.
        configuration.holder.watchedFiles[registrationId] = this
    }
}

/** Whether the watcher's kind has [type] and its glob matches [path]; relative patterns match nothing. */
private fun FileSystemWatcher.matches(path: String, type: FileChangeType): Boolean {
    val bit = when (type) {
        FileChangeType.Created -> WatchKind.Create
        FileChangeType.Changed -> WatchKind.Change
        FileChangeType.Deleted -> WatchKind.Delete
    }
    // A watcher with no kind watches all three kinds, as LSP defines for an absent kind.
    if ((kind ?: (WatchKind.Create or WatchKind.Change or WatchKind.Delete)) and bit == 0) return false
    // Only a plain glob string is matched; a relative pattern returns false here.
    val glob = globPattern.left ?: return false
    return FileSystems.getDefault().getPathMatcher("glob:$glob").matches(Path.of(path))
}
