// IntelliJ Platform stand-in: renamers and their factories.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext

interface Renamer {
    fun getPresentableText(): String

    fun performRename()
}

interface RenamerFactory {
    fun createRenamers(dataContext: DataContext): Collection<Renamer>
}
