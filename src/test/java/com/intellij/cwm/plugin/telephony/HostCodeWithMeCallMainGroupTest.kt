/*
 * Checks that the call group is visible only for the new UI while the project's call counter is
 * above zero, updating the group on the test thread.
 */
package com.intellij.cwm.plugin.telephony

import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HostCodeWithMeCallMainGroupTest {
  @Test
  fun `shown only for the new UI in a call`() {
    val project = ProjectManager.getInstance().openProject("call")
    val group = ActionManager.getInstance().getAction("CWM.CallMainGroup")!!
    fun shown(newUI: Boolean, usersInCall: Int): Boolean {
      System.setProperty("host.new.ui", newUI.toString())
      FollowMeManager.getInstance(project).telephonyUsersCounter.value = usersInCall
      return AnActionEvent(project).also { group.update(it) }.presentation.isEnabledAndVisible
    }
    // The new UI with two users in a call is the only case that shows the group; zero users or the
    // classic UI hide it.
    assertEquals(listOf(true, false, false, false), listOf(shown(true, 2), shown(true, 0), shown(false, 0), shown(false, 2)))
    ProjectManager.getInstance().closeProject(project)
  }
}
