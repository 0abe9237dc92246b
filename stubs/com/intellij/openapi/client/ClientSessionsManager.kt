// Host stand-in: the sessions of the clients in a project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

class ClientProjectSession

object ClientSessionsManager {
  /**
   * Never null, unlike the platform for a client without a session.
   */
  fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? = ClientProjectSession()
}
