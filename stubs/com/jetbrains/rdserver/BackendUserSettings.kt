// Host stand-in: the host user's settings.
package com.jetbrains.rdserver

object BackendUserSettings {
  val hostUserName: String get() = System.getProperty("host.user.name", "host")
}
