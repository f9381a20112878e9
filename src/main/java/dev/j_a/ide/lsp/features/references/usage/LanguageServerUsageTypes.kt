package dev.j_a.ide.lsp.features.references.usage

import com.intellij.usages.impl.rules.UsageType
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle

/** Predefined [UsageType] values for references reported by a language server. */
object LanguageServerUsageTypes {
  /** A reference to a symbol resolved by a language server. */
  @JvmStatic
  val reference: UsageType =
      UsageType(LanguageServerMessageBundle.lazyI18n(""))
}
