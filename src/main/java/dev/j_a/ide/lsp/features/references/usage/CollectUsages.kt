package dev.j_a.ide.lsp.features.references.usage

import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.usageView.UsageInfo
import dev.j_a.ide.lsp.api.features.references.usage.LanguageServerUsageTargetElement

/** Collects usages for [element], using [targetElement] as the usage target. */
internal suspend fun collectUsages(
  element: PsiElement,
  targetElement: LanguageServerUsageTargetElement,
): List<UsageInfo>? {
  // No virtual file gives null, which callers treat as a completed search with no usages, not as
  // an empty result.
  val (file, offset) = readAction { fileAndOffset(element) } ?: return null
  val usages = mutableListOf<UsageInfo>()
  // The declaration is excluded, so only the places that refer to the element are listed.
  LanguageServerReferencesSearch.processReferences(element.project, file, offset, false) { psiFile, range, _ ->
    usages += UsageInfo(psiFile, range, false)
  }
  return usages
}

/** Returns the virtual file of [element] and its start offset, or `null` if the file has no virtual file. */
internal fun fileAndOffset(element: PsiElement): Pair<VirtualFile, Int>? {
  // Elements of files without a virtual file, such as in-memory ones, give null.
  val virtualFile = element.containingFile.virtualFile ?: return null
  return virtualFile to element.textRange.startOffset
}
