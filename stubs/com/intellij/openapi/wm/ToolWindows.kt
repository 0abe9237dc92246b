// Host stand-in: the project's tool windows, whose content is created when first shown.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import java.util.WeakHashMap
import javax.swing.JPanel

interface ToolWindow {
  val id: String
  val contentManagerIfCreated: Any?

  fun show()
}

class ToolWindowManager(project: Project) {
  /**
   * Just these three tool windows exist, whatever is registered, whereas the platform's come from
   * registrations.
   */
  private val toolWindows = listOf("Project", "Terminal", "Structure").associateWith { ToolWindowImpl(project, it) }
  val toolWindowIds get() = toolWindows.keys.toTypedArray()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  companion object {
    private val instances = WeakHashMap<Project, ToolWindowManager>()

    fun getInstance(project: Project): ToolWindowManager = instances.getOrPut(project) { ToolWindowManager(project) }
  }
}

private class ToolWindowImpl(private val project: Project, override val id: String) : ToolWindowEx {
  private val decorator = InternalDecoratorImpl()
  override var contentManagerIfCreated: Any? = null

  override fun getDecorator() = decorator

  override fun show() {
    if (contentManagerIfCreated == null) contentManagerIfCreated = JPanel()
    project.messageBus.listeners(ToolWindowManagerListener.TOPIC).forEach { it.toolWindowShown(this) }
  }
}
