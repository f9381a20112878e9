// IntelliJ Platform stand-in: access to PSI, which is built from the documents (no commit needed).
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiManager(private val project: Project) {
    /**
     * A new PsiFile each call; IntelliJ keeps one per file.
     */
    fun findFile(file: VirtualFile): PsiFile? = if (file.isValid) PsiFile(project, file) else null

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
    }
}

class PsiDocumentManager(private val project: Project) {
    fun commitAllDocumentsUnderProgress(): Boolean = true

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
    }
}
