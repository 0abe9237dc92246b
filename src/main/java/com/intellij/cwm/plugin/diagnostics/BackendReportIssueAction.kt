package com.intellij.cwm.plugin.diagnostics

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.platform.ide.progress.runWithModalProgressBlocking

class BackendReportIssueAction : AnAction() {
    companion object {
        /**
         * The lobby server addresses configured for the host: the comma-separated system property cwm.lobby.servers.
         */
        fun lobbyServerConfigurations(): List<String> =
            System.getProperty("cwm.lobby.servers").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        runWithModalProgressBlocking(project, CodeWithMeBackendBundle.message("action.report.issue.progress")) {
            ActionPerformedProgress(project)(this)
        }
    }
}
