/*
 * Adapts language-server usage search to the platform Query interface; findFirst and forEach both
 * call findAll, so each repeats the full search.
 */
package dev.j_a.ide.lsp.features.references.usage

import com.intellij.find.usages.api.Usage
import com.intellij.find.usages.api.UsageSearchParameters
import com.intellij.openapi.application.ReadActionProcessor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.util.CommonProcessors
import com.intellij.util.Processor
import com.intellij.util.Query
import com.intellij.util.concurrency.ThreadingAssertions

/** [Query] over the usages reported by language servers for [searchParameters]. */
data class LanguageServerUsagesQuery(
  private val searchParameters: UsageSearchParameters,
) : Query<Usage> {

  /**
   * runBlockingCancellable blocks the caller until the search ends, hence the background-thread
   * check.
   */
  override fun findAll(): Collection<Usage> {
    ThreadingAssertions.assertBackgroundThread()
    return runBlockingCancellable {
      searchUsages(searchParameters)
    }
  }

  /**
   * Stops forEach after the first usage; null when none exist.
   */
  override fun findFirst(): Usage? {
    val first = CommonProcessors.FindFirstProcessor<Usage>()
    forEach(first)
    return first.foundValue
  }

  /**
   * Each usage is processed in a read action; all stops at the consumer's first false and returns
   * false.
   */
  override fun forEach(consumer: Processor<in Usage>): Boolean {
    val adapter = ReadActionProcessor.wrapInReadAction(consumer)
    return findAll().all { adapter.process(it) }
  }

  override fun toString(): String = "$label$searchParameters"

  private companion object {
    private val label: String = ""
  }
}
