// Host stand-in: a project's message bus, with its listeners by topic.
package com.intellij.util.messages

class Topic<L>

class MessageBus {
  private val subscribers = HashMap<Topic<*>, MutableList<Any>>()

  /**
   * Returns the bus itself; nothing ever disconnects.
   */
  fun connect() = this

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscribers.getOrPut(topic) { mutableListOf() }.add(handler)
  }

  @Suppress("UNCHECKED_CAST")
  fun <L> listeners(topic: Topic<L>) = subscribers[topic].orEmpty().toList() as List<L>
}
