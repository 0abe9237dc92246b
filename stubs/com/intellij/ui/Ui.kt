// Host stand-in: UI settings, the notification panel and component client properties.
package com.intellij.ui

import com.intellij.openapi.util.Key
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JPanel

object ExperimentalUI {
  /** The setting host.new.ui: the new UI unless it is false. */
  fun isNewUI() = System.getProperty("host.new.ui", "true").toBoolean()
}

open class EditorNotificationPanel(background: Color) : JPanel() {
  var text = ""
  private var closeAction: (() -> Unit)? = null

  init {
    this.background = background
  }

  fun setCloseAction(action: () -> Unit) {
    closeAction = action
  }

  /** What a click on the panel's close button does. */
  fun clickCloseButton() = closeAction?.invoke()
}

object ClientProperty {
  @Suppress("UNCHECKED_CAST")
  fun <T> get(component: JComponent, key: Key<T>) = component.getClientProperty(key) as T?

  fun <T> put(component: JComponent, key: Key<T>, value: T) = component.putClientProperty(key, value)

  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}
