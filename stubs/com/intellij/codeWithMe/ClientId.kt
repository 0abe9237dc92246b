// Host stand-in: the id of a client of the remote session.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    /** The host's own client. */
    val localId = ClientId("Host")
  }
}
