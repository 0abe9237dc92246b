// Host stand-in: the rd library's reactive properties and maps, which tell their subscribers of each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.AbstractMap

interface IPropertyView<T> {
  val value: T

  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
}

class Property<T>(initial: T) : IProperty<T> {
  private val handlers = mutableListOf<(T) -> Unit>()
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      handlers.toList().forEach { it(newValue) }
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
    handler(value)
  }
}

/**
 * Here this is just Property, so it needs an initial value and advise fires at once, unlike rd's
 * OptProperty, which can start unset and waits for a value.
 */
typealias OptProperty<T> = Property<T>

fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.value = it }

fun <K : Any, S : Any, T : Any> flowInto(source: IViewableMap<K, S>, lifetime: Lifetime, target: MutableMap<K, T>, transform: (S) -> T) =
  source.advise(lifetime) { event ->
    val value = event.newValue
    if (value == null) target.remove(event.key) else target[event.key] = transform(value)
  }

fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, action: (Lifetime) -> Unit) = advise(lifetime) { if (!it) action(lifetime) }

interface IViewableMap<K : Any, V : Any> : Map<K, V> {
  /** A removal when [newValue] is null. */
  class Event<K, V>(val key: K, val newValue: V?)

  fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit)

  /** Calls [handler] for each entry with a lifetime that ends when the entry goes or [lifetime] ends. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit)
}

class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : IViewableMap<K, V>, MutableMap<K, V> by map {
  private val handlers = mutableListOf<(IViewableMap.Event<K, V>) -> Unit>()

  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
    map.entries.toList().forEach { handler(IViewableMap.Event(it.key, it.value)) }
  }

  override fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val entryLifetimes = HashMap<K, LifetimeDefinition>()
    advise(lifetime) { event ->
      entryLifetimes.remove(event.key)?.terminate()
      val value = event.newValue ?: return@advise
      handler(lifetime.createNested().also { entryLifetimes[event.key] = it }, AbstractMap.SimpleImmutableEntry(event.key, value))
    }
  }

  /**
   * Only put and remove fire events here; putAll and clear go straight to the backing map unheard,
   * unlike rd's ViewableMap.
   */
  override fun put(key: K, value: V): V? = map.put(key, value).also { fire(key, value) }

  override fun remove(key: K): V? = map.remove(key)?.also { fire(key, null) }

  private fun fire(key: K, value: V?) = handlers.toList().forEach { it(IViewableMap.Event(key, value)) }
}
