/*
 * Runs once for each opened project and builds a tracker for it; the tracker is not kept here, so
 * all it does must start in its constructor.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * Starts the tracker of unsupported tool windows when a project opens.
 */
class BackendToolwindowUnsupportedNotificationActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    BackendToolwindowUnsupportedNotificationTracker(project)
  }
}
