// Host stand-in: actions, and the action manager that creates those of plugin.xml by id.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.project.Project

enum class ActionUpdateThread { BGT, EDT }

class Presentation {
  var isEnabledAndVisible = true
}

class AnActionEvent(val project: Project?, val presentation: Presentation = Presentation())

abstract class AnAction {
  /**
   * The platform updates an action on the thread named here; this stub never reads it.
   */
  open fun getActionUpdateThread() = ActionUpdateThread.EDT

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)
}

open class DefaultActionGroup : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}

object ActionManager {
  private val actions = (PluginDescriptor.elements("action") + PluginDescriptor.elements("group"))
    .associate { it.getAttribute("id") to PluginDescriptor.newInstance(it, "class") as AnAction }

  fun getInstance() = this

  fun getAction(id: String) = actions[id]
}
