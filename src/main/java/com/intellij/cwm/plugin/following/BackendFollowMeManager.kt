/*
 * Host-side follow manager bound to the project's lifetime: it sets up the host user on
 * construction, demands the event dispatch thread through the application's check, and answers a
 * retargeted following with a balloon naming the three users.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.lifetime

class BackendFollowMeManager(private val project: Project) : FollowMeManager(project.lifetime) {
  init {
    initializeHostUser(project.lifetime)
  }

  override fun assertIsDispatchThread() {
    ApplicationManager.getApplication().assertIsDispatchThread()
  }

  /**
   * The names go into the message in the order who, transitiveFollowId, whomUser; getUser throws
   * for an id that has no user.
   */
  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    CWMHostNotifications.showBalloon(
      project, CWMHostNotifications.DisplayId.FOLLOWING_RETARGETED,
      CodeWithMeBackendBundle.message("host.notification.following.retargeted",
                                      getUser(who).name, getUser(transitiveFollowId).name, whomUser.name))
  }
}
