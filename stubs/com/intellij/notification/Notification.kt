// Host stand-in: balloons, shown by telling the project's Notifications.TOPIC listeners.
package com.intellij.notification

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

class Notification(val groupId: String, val content: String) {
  private var id: String? = null
  val displayId get() = id

  fun setDisplayId(displayId: String) = apply { id = displayId }

  /**
   * Listeners run at once here, while the platform moves calls made off the event dispatch thread
   * onto it.
   */
  fun notify(project: Project) = project.messageBus.listeners(Notifications.TOPIC).forEach { it.notify(this) }
}

interface Notifications {
  fun notify(notification: Notification)

  companion object {
    val TOPIC = Topic<Notifications>()
  }
}
