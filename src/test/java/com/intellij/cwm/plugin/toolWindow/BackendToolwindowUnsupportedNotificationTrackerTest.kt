/*
 * Drives the tool window tracker through the stub host. With Terminal marked unsupported, a guest
 * following the host puts a warning notice in Terminal's header only, and unfollowing removes it.
 * After the notice is closed it stays away for that guest, and a later user following brings it
 * back.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rd.platform.util.lifetime
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class BackendToolwindowUnsupportedNotificationTrackerTest {
  @Test
  fun `notice on unsupported tool windows while someone follows`() {
    // Set before openProject, which runs the post-startup activities that start the tracker.
    System.setProperty("host.unsupported.toolwindows", "Terminal")
    val project = ProjectManager.getInstance().openProject("toolWindows")
    SwingUtilities.invokeAndWait {
      val manager = FollowMeManager.getInstance(project)
      val toolWindows = ToolWindowManager.getInstance(project)
      // Gives Terminal's header as a notification panel, or null when it has none.
      fun notice() = (toolWindows.getToolWindow("Terminal") as ToolWindowEx).getDecorator().headerComponent as EditorNotificationPanel?
      fun follow(guest: ClientId) = manager.registerFollower(guest, ClientId.localId)
      val guest = ClientId("guest")
      val guestLifetime = project.lifetime.createNested().also { manager.registerUser(it, guest, "guest") }
      follow(guest)
      toolWindows.getToolWindow("Terminal")!!.show()
      toolWindows.getToolWindow("Project")!!.show()
      assertEquals(CodeWithMeBackendBundle.message("host.notification.unsupported.toolwindow"), notice()!!.text)
      assertEquals(CodeWithMeBackendBundle.message("host.notification.unsupported.toolwindow.tooltip"), notice()!!.toolTipText)
      // Project is not listed as unsupported, so its header stays empty.
      assertNull((toolWindows.getToolWindow("Project") as ToolWindowEx).getDecorator().headerComponent)
      manager.unregisterFollower(guest)
      assertNull(notice())
      follow(guest)
      notice()!!.clickCloseButton()
      manager.unregisterFollower(guest)
      follow(guest)
      assertNull(notice())
      // After the guest's lifetime ends, a new user following the host sees the notice again, so
      // the earlier dismissal does not carry over to that user.
      guestLifetime.terminate()
      val next = ClientId("next")
      manager.registerUser(project.lifetime, next, "next")
      follow(next)
      assertNotNull(notice())
    }
    ProjectManager.getInstance().closeProject(project)
  }
}
