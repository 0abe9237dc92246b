// Host stand-in: logging, through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val log: java.util.logging.Logger) {
  val isDebugEnabled get() = log.isLoggable(Level.FINE)

  fun debug(message: String) = log.fine(message)

  fun info(message: String) = log.info(message)
}

/**
 * The category is the bare class name, without the platform's leading "#".
 */
inline fun <reified T : Any> logger() = Logger(java.util.logging.Logger.getLogger(T::class.java.name))

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
