/*
 * Runs the report action twice on the test's own folders: a log folder with a host log and a
 * remote guest log gives exactly one upload holding both, and a folder holding only an empty
 * remote sub-folder adds no upload.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipFile
import javax.swing.SwingUtilities

class BackendReportIssueActionTest {
  @Test
  fun `uploads a zip of the host and guest logs, and nothing for an empty log folder`(@TempDir dir: File) {
    File(dir, "log/remote").mkdirs()
    File(dir, "log/host.log").writeText("host")
    File(dir, "log/remote/guest.log").writeText("guest")
    // These two settings point the stub PathManager and LogUploader at the temporary folder.
    System.setProperty("host.log.path", "$dir/log")
    System.setProperty("host.upload.path", "$dir/uploads")
    val project = ProjectManager.getInstance().openProject("report")
    val action = ActionManager.getInstance().getAction("CWM.ReportIssue")!!
    SwingUtilities.invokeAndWait { action.actionPerformed(AnActionEvent(project)) }
    val upload = File(dir, "uploads").listFiles()!!.single()
    assertEquals(setOf("host.log", "remote/guest.log"), ZipFile(upload).use { zip -> zip.entries().toList().map { it.name }.toSet() })

    // The new log folder's only entry is an empty remote folder.
    File(dir, "empty/remote").mkdirs()
    System.setProperty("host.log.path", "$dir/empty")
    SwingUtilities.invokeAndWait { action.actionPerformed(AnActionEvent(project)) }
    // The uploads folder still holds just the first upload, so the second run uploaded nothing.
    assertEquals(listOf(upload), File(dir, "uploads").listFiles()!!.toList())
    ProjectManager.getInstance().closeProject(project)
  }
}
