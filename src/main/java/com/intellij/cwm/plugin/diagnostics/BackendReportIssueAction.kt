/*
 * When its event has a project, the action runs ActionPerformedProgress for that project under a
 * blocking modal progress titled from the bundle; without a project it returns at once.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.platform.ide.progress.runWithModalProgressBlocking

class BackendReportIssueAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        runWithModalProgressBlocking(project, CodeWithMeBackendBundle.message("action.report.issue.progress")) {
            ActionPerformedProgress(project)(this)
        }
    }
}
