// Stand-in for the host IDE's platform API.
package com.intellij.openapi.diagnostic

import java.nio.file.Path
import java.util.logging.Level
import java.util.logging.LogRecord

class Attachment(val path: String, val file: Path?, val displayText: String) {
  constructor(path: String, content: String) : this(path, null, content)
  var isIncluded = false
}

class Logger(private val log: java.util.logging.Logger) {
  fun debug(message: String) = log.fine(message)
  fun info(message: String) = log.info(message)
  fun warn(message: String, t: Throwable) = log.log(Level.WARNING, message, t)
  fun warn(t: Throwable) = log.log(Level.WARNING, t.message, t)
  fun error(message: String, t: Throwable, vararg attachments: Attachment) =
    log.log(LogRecord(Level.SEVERE, message).also { it.thrown = t; it.parameters = attachments })

  companion object {
    // The category here is the bare class name, whereas the platform's getInstance prefixes it
    // with a hash sign.
    fun getInstance(c: Class<*>) = Logger(java.util.logging.Logger.getLogger(c.name))
  }
}
