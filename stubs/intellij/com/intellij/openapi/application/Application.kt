// IntelliJ Platform stand-in: the application, its EDT (the AWT event thread) and read actions (no lock).
package com.intellij.openapi.application

import com.intellij.util.Processor
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext

class Application {
    val messageBus = MessageBus()

    val isUnitTestMode: Boolean = java.lang.Boolean.getBoolean("idea.is.unit.test")

    fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

/**
 * Runs the action at once with no read lock, where the platform holds the read lock while it runs.
 */
suspend fun <T> readAction(action: () -> T): T = action()

private object EdtDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
    get() = EdtDispatcher

object ReadActionProcessor {
    /**
     * Calls the processor directly, outside any read action.
     */
    fun <T> wrapInReadAction(processor: Processor<in T>): Processor<T> = Processor { processor.process(it) }
}
