// Host stand-in for the upload server: keeps each file in the folder of the setting host.upload.path under a new id.
package com.intellij.ide.logsUploader

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

object LogUploader {
  fun uploadFile(file: Path): String {
    val id = UUID.randomUUID().toString()
    Files.copy(file, Files.createDirectories(Path.of(System.getProperty("host.upload.path", "uploads"))).resolve(id))
    return id
  }
}
