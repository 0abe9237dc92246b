/*
 * Collects the project's zipped logs and uploads them, running both steps inside the given scope's
 * progress reporting.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.reportProgress
import kotlinx.coroutines.CoroutineScope

internal class ActionPerformedProgress (private val project: Project) {
    suspend operator fun invoke(scope: CoroutineScope) {
        scope.reportProgress {
            // Collect the zipped logs, then upload them
            val file = ZippedLogsFileCollector(project).invoke() ?: return@reportProgress
            LogsUploadStep(file).invoke()
        }
    }
}
