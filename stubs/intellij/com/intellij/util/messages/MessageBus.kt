// IntelliJ Platform stand-in: the message bus of topics and their listeners.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
    private val subscribers = ConcurrentHashMap<Topic<*>, MutableList<Any>>()

    /**
     * Gives the same bus; IntelliJ gives a connection that can disconnect.
     */
    fun connect(): MessageBus = this

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
    }

    /** Returns a publisher that calls each subscriber of [topic] in turn. */
    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            try {
                subscribers[topic].orEmpty().forEach { method.invoke(it, *args.orEmpty()) }
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
            null
        } as L
}
