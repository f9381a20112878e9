// IntelliJ Platform stand-in: refactoring messages; without a bundle, a key stands for itself.
package com.intellij.refactoring

object RefactoringBundle {
    @JvmStatic
    fun message(key: String, vararg params: Any?): String = key
}
