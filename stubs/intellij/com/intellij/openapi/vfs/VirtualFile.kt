// IntelliJ Platform stand-in: virtual files (files on disk) and their events.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.VFileEvent
import com.intellij.util.messages.Topic
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class VirtualFile internal constructor(path: String) {
    var path: String = path
        private set

    val url: String get() = "file://$path"
    val name: String get() = File(path).name
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val parent: VirtualFile? get() = LocalFileSystem.getInstance().findFileByPath(File(path).parent)
    /**
     * Asks the disk on each call, unlike IntelliJ, where a file deleted outside the IDE stays
     * valid until a refresh.
     */
    val isValid: Boolean get() = File(path).exists()

    fun contentsToByteArray(): ByteArray = File(path).readBytes()

    fun setBinaryContent(content: ByteArray) = File(path).writeBytes(content).also { fire(VFileContentChangeEvent(this)) }

    fun createChildData(requestor: Any?, name: String): VirtualFile {
        check(File(path, name).createNewFile()) { "$name exists in $path" }
        return LocalFileSystem.getInstance().findFileByPath("$path/$name")!!.also { fire(VFileCreateEvent(it)) }
    }

    /**
     * No event is fired here, unlike IntelliJ, which sends a rename or a move event.
     */
    fun rename(requestor: Any?, newName: String) = moveTo(File(File(path).parentFile, newName))

    fun move(requestor: Any?, newParent: VirtualFile) = moveTo(File(newParent.path, name))

    fun delete(requestor: Any?) {
        // File.delete fails on a directory that still has contents, so only files and empty
        // directories can go, while IntelliJ deletes a directory with all it holds.
        check(File(path).delete()) { "cannot delete $path" }
        LocalFileSystem.getInstance().files.remove(path)
        fire(VFileDeleteEvent(this))
    }

    private fun moveTo(target: File) {
        check(File(path).renameTo(target)) { "cannot move $path to $target" }
        LocalFileSystem.getInstance().files.remove(path)
        path = target.path
        LocalFileSystem.getInstance().files[path] = this
    }
}

private fun fire(event: VFileEvent) =
    ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(listOf(event))

class LocalFileSystem {
    internal val files = ConcurrentHashMap<String, VirtualFile>()

    fun findFileByPath(path: String): VirtualFile? {
        val file = File(path).absoluteFile
        return if (file.exists()) files.getOrPut(file.path) { VirtualFile(file.path) } else null
    }

    /** Finds the file, telling the listeners if it was created or deleted since last seen. */
    fun refreshAndFindFileByPath(path: String): VirtualFile? {
        val known = files[File(path).absolutePath]
        val file = findFileByPath(path)
        if (known == null && file != null) fire(VFileCreateEvent(file))
        if (known != null && file == null) fire(VFileDeleteEvent(known)).also { files.remove(known.path) }
        return file
    }

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance(): LocalFileSystem = instance
    }
}

class VirtualFileManager {
    fun findFileByUrl(url: String): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(extractPath(url))

    companion object {
        private val instance = VirtualFileManager()

        @JvmField
        val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)

        @JvmStatic
        fun getInstance(): VirtualFileManager = instance

        @JvmStatic
        fun extractPath(url: String): String = url.removePrefix("file://")
    }
}
