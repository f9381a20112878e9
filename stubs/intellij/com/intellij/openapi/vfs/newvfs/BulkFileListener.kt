// IntelliJ Platform stand-in: the listener of file changes and its events.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile

interface BulkFileListener {
    /**
     * IntelliJ also has before(events).
     */
    fun after(events: List<VFileEvent>) {}
}

sealed class VFileEvent(val file: VirtualFile) {
    val path: String = file.path
}

class VFileCreateEvent(file: VirtualFile) : VFileEvent(file)

class VFileContentChangeEvent(file: VirtualFile) : VFileEvent(file)

class VFileDeleteEvent(file: VirtualFile) : VFileEvent(file)
