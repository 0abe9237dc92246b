// Host stand-in: which tool windows the remote session supports for followers.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession

class BackendToolWindowMode(val isUnsupported: Boolean)

object BackendToolWindowModeProvider {
  /** The ids in the setting host.unsupported.toolwindows, comma-separated, are unsupported. */
  fun getBackendToolWindowMode(id: String, session: ClientProjectSession) =
    BackendToolWindowMode(id in System.getProperty("host.unsupported.toolwindows", "").split(','))
}
