// Host stand-in: the panel around a tool window's content.
package com.intellij.toolWindow

import javax.swing.JComponent
import javax.swing.JPanel

class InternalDecoratorImpl : JPanel() {
  /** Shown above the content. */
  var headerComponent: JComponent? = null
}
