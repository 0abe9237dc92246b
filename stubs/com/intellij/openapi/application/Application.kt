// Host stand-in: the application, its thread check and its paths.
package com.intellij.openapi.application

import java.awt.EventQueue

object ApplicationManager {
  fun getApplication() = Application
}

object Application {
  fun assertIsDispatchThread() = check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}

object PathManager {
  /** The host's log folder: the setting host.log.path. */
  fun getLogPath(): String = System.getProperty("host.log.path", "log")
}
