// IntelliJ Platform stand-in: the symbol-based usage search.
package com.intellij.find.usages.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.util.Query

interface SearchTarget

data class UsageSearchParameters(val project: Project, val target: SearchTarget)

interface Usage

interface PsiUsage : Usage {
    val file: PsiFile
    val range: TextRange

    companion object {
        @JvmStatic
        fun textUsage(file: PsiFile, range: TextRange): PsiUsage = object : PsiUsage {
            override val file = file
            override val range = range
            override fun toString() = "${file.virtualFile.name}$range"
        }
    }
}

interface UsageSearcher {
    fun collectSearchRequests(parameters: UsageSearchParameters): Collection<Query<out Usage>>
}
