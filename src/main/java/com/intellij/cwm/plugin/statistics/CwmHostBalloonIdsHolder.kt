package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

// A holder for balloon ids that should be logged.
class CwmHostBalloonIdsHolder : BalloonIdsHolder {

  override fun getBalloonIds(): List<String> {
    // Every DisplayId entry is included, so new entries need no change here.
    return CWMHostNotifications.DisplayId.values().map { it.value }
  }
}
