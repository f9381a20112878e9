package dev.j_a.ide.lsp.api.features.references.usage

import com.intellij.find.usages.api.SearchTarget
import com.intellij.psi.PsiElement

/** The element whose usages the language servers are asked for. */
class LanguageServerUsageTargetElement(val element: PsiElement) : SearchTarget
