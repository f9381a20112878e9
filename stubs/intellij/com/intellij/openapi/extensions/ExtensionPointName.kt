// IntelliJ Platform stand-in: an extension point, filled by code where plugin.xml would fill it.
package com.intellij.openapi.extensions

import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
    private val extensions = CopyOnWriteArrayList<T>()

    val extensionList: List<T> get() = extensions.toList()

    fun registerExtension(extension: T) {
        extensions += extension
    }
}
