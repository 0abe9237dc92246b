// Host stand-in: a tool window's decorator and the listener told when a tool window is shown.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.util.messages.Topic

interface ToolWindowEx : ToolWindow {
  fun getDecorator(): InternalDecoratorImpl
}

interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow) {}

  companion object {
    val TOPIC = Topic<ToolWindowManagerListener>()
  }
}
