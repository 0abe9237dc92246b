// Host stand-in: the rd library's lifetimes; ending one runs its termination actions, last added first.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  protected val actions = ArrayDeque<() -> Unit>()
  protected var isAlive = true

  fun onTermination(action: () -> Unit) {
    if (isAlive) actions.addFirst(action) else action()
  }

  fun createNested() = LifetimeDefinition().also { nested -> onTermination(nested::terminate) }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() {
    if (!isAlive) return
    isAlive = false
    while (actions.isNotEmpty()) actions.removeFirst()()
  }
}
