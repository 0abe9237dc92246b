/*
 * Puts a warning banner in the header of each tool window whose backend mode reports it
 * unsupported, but only while the follow-me manager has at least one follower. Banners are added
 * in two ways: a message-bus listener covers windows shown later, and a subscription to the
 * followers set sweeps all existing windows when following starts. The same subscription removes
 * the banners once no followers remain. Closing a banner sets a decorator client property that
 * stops it from being added again, and that property is cleared on all windows when the follow
 * session is disabled.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * Shows a notification on tool windows that are not supported while someone follows the host.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {

  /**
   * This subclass marks the banner, so removal clears only this component and never some other
   * header set on the decorator.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  companion object {
    /**
     * Stored as a client property on a window's decorator; true means the user closed the banner,
     * and addNotification then skips that window.
     */
    val KEY = Key.create<Boolean>("NotificationAdded")
  }

  init {
    // Initialize listener for tool window shown
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    project.messageBus.connect().subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // A window shown while nobody follows gets no banner here; the followers subscription adds
        // it when following starts.
        if(!hasFollowers()) return
        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)

        if(mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // Initialize listener for follow status change
    var isNotificationsShown = false
    FollowMeManager.getInstance(project).followers.advise(project.lifetime) {
      // Create notifications if any of the users is in follow mode
      if(hasFollowers()) {
        // The flag makes each sweep run once per transition, so a second follower joining does not
        // walk all windows again.
        if(!isNotificationsShown) {
          isNotificationsShown = true
          ToolWindowManager.getInstance(project).toolWindowIds.forEach {
            val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(it) ?: return@forEach
            val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(it, session)
            if(mode.isUnsupported) {
              addNotification(toolWindow)
            }
          }
        }
      }
      else {
        // If last user stopped to follow we remove notifications
        if(isNotificationsShown) {
          isNotificationsShown = false
          ToolWindowManager.getInstance(project).toolWindowIds.forEach {
            val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(it) ?: return@forEach
            removeNotification(toolWindow)
          }
        }
      }
    }

    // Remove "Do not show again" flag when the last client stops the session
    FollowMeManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      ToolWindowManager.getInstance(project).toolWindowIds.forEach { id ->
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(id) ?: return@forEach
        // Windows whose content manager was never created are skipped, as in addNotification and
        // removeNotification.
        if(toolWindow.contentManagerIfCreated == null) return@forEach
        val decorator = (toolWindow as? ToolWindowEx)?.getDecorator() as? InternalDecoratorImpl ?: return@forEach
        ClientProperty.remove(decorator, KEY)
      }
    }
  }

  private fun hasFollowers() = !FollowMeManager.getInstance(project).followers.isEmpty()

  private fun addNotification(window: ToolWindow) {
    if(window.contentManagerIfCreated == null) return
    val decorator = (window as? ToolWindowEx)?.getDecorator() as? InternalDecoratorImpl ?: return
    if(ClientProperty.get(decorator, KEY) == true) return
    // An existing header is never replaced, so a window that already has its own header gets no
    // banner.
    if(decorator.headerComponent == null) {
      decorator.headerComponent = MyNotification().apply {
        text =
                CodeWithMeBackendBundle.message("host.notification.unsupported.toolwindow")
        toolTipText =
                CodeWithMeBackendBundle.message("host.notification.unsupported.toolwindow.tooltip")
        setCloseAction {
          // If has default close action - add flag to decorator that the tool window should not show notifications anymore
          if(decorator.headerComponent is MyNotification) {
            ClientProperty.put(decorator, KEY, true)
            decorator.headerComponent = null
          }
        }
      }
    }
  }

  private fun removeNotification(window: ToolWindow) {
    if(window.contentManagerIfCreated == null) return
    val decorator = (window as? ToolWindowEx)?.getDecorator() as? InternalDecoratorImpl ?: return

    if(decorator.headerComponent is MyNotification) {
      decorator.headerComponent = null
    }
  }
}
