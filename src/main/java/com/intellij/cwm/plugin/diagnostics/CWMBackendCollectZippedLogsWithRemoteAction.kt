/*
 * Packs the host's log files into a new temporary zip, using each file's path relative to the log
 * folder as its entry name.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class CWMBackendCollectZippedLogsWithRemoteAction {
    /**
     * Zips the host's log folder, with the guests' logs in its remote sub-folder when [withRemote]; null when there is no log.
     */
    fun collectLogs(project: Project, withRemote: Boolean): File? {
        val logFolder = File(PathManager.getLogPath())
        val remoteFolder = File(logFolder, "remote")
        // startsWith compares whole path components, so only files inside remote are dropped, not
        // files in a sibling folder such as remote2.
        val logs = logFolder.walk().filter { it.isFile && (withRemote || !it.startsWith(remoteFolder)) }.toList()
        if (logs.isEmpty()) return null
        // The caller owns the zip; nothing here deletes it.
        val zip = File.createTempFile("logs", ".zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (log in logs) {
                // Entry names use forward slashes on every system, such as remote/guest.log.
                out.putNextEntry(ZipEntry(log.relativeTo(logFolder).invariantSeparatorsPath))
                log.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return zip
    }
}
