/*
 * Posts a balloon to a project under the cwm.host group with a display id from DisplayId; the
 * tests check that such ids are among those that BalloonIdsHolder extensions declare.
 */
package com.intellij.cwm.plugin.ui

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project

/**
 * Balloons the plug-in shows on the host
 */
object CWMHostNotifications {
  private const val GROUP_ID = "cwm.host"

  enum class DisplayId(val value: String) {
    FOLLOWING_RETARGETED("cwm.host.following.retargeted")
  }

  fun showBalloon(project: Project, displayId: DisplayId, content: String) {
    Notification(GROUP_ID, content).setDisplayId(displayId.value).notify(project)
  }
}
