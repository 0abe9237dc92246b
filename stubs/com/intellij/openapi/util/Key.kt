// Host stand-in: a typed key.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}
