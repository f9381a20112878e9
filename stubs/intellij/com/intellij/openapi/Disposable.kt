// IntelliJ Platform stand-in: what is disposed with its parent.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
