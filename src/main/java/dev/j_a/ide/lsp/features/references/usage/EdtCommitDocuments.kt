package dev.j_a.ide.lsp.features.references.usage

import com.intellij.openapi.application.EDT
import com.intellij.psi.PsiDocumentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Commits all documents of the handler's project on the EDT. */
internal suspend fun LanguageServerFindUsagesHandler.edtCommitDocumentsCoroutine(): Boolean =
    withContext(Dispatchers.EDT) { PsiDocumentManager.getInstance(project).commitAllDocumentsUnderProgress() }
