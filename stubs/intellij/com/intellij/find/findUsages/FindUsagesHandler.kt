// IntelliJ Platform stand-in: find-usages handlers and their factories.
package com.intellij.find.findUsages

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor

abstract class FindUsagesHandlerFactory {
    abstract fun canFindUsages(element: PsiElement): Boolean

    abstract fun createFindUsagesHandler(element: PsiElement, forHighlightUsages: Boolean): FindUsagesHandler?
}

abstract class FindUsagesHandler(val psiElement: PsiElement) {
    val project: Project get() = psiElement.project

    abstract fun processElementUsages(element: PsiElement, processor: Processor<in UsageInfo>, options: FindUsagesOptions): Boolean
}

/**
 * Carries only the project, unlike the platform's options, which also hold a search scope.
 */
class FindUsagesOptions(val project: Project)
