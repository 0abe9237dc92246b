package com.intellij.cwm.plugin.telephony

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.ui.ExperimentalUI

class HostCodeWithMeCallMainGroup : DefaultActionGroup(), ActionRemoteBehaviorSpecification.Frontend {
  /**
   * update, including the marker lookup, runs on a background thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT
  override fun update(e: AnActionEvent) {
    val marker = BackendTelephonyManager.stateMarker()
    val presentation = e.presentation
    var newUI = ExperimentalUI.isNewUI()
    // Without a marker the group is hidden
    if (marker == null) {
      newUI = false
    }
    // Shown for the new UI with a marker; hidden otherwise.
    presentation.isEnabledAndVisible = newUI
  }
}
