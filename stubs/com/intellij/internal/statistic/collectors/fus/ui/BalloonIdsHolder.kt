// Host stand-in: the extension through which plug-ins name the balloon ids that usage statistics log.
package com.intellij.internal.statistic.collectors.fus.ui

import com.intellij.ide.plugins.PluginDescriptor

interface BalloonIdsHolder {
  fun getBalloonIds(): List<String>

  companion object {
    /** The holders registered in plugin.xml. */
    fun getExtensions() = PluginDescriptor.instances<BalloonIdsHolder>("balloonIdsHolder")
  }
}
