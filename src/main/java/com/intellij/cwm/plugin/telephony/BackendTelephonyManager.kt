/*
 * Searches every open project's follow manager and returns the first project whose telephony user
 * counter is positive, in the order of the open-project list.
 */
package com.intellij.cwm.plugin.telephony

import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

object BackendTelephonyManager {
  /**
   * The marker of a call in progress: the open project whose users are in a call, or null.
   */
  fun stateMarker(): Project? = ProjectManager.getInstance().openProjects.firstOrNull {
    FollowMeManager.getInstance(it).telephonyUsersCounter.value > 0
  }
}
