// Stand-in for the host IDE's platform API.
package com.intellij.diagnostic

import com.intellij.openapi.diagnostic.Attachment
import java.io.Writer
import java.lang.management.ThreadInfo
import java.nio.file.Path

interface FreezeProfiler {
  fun start(dir: Path)
  fun stop()
  fun getAttachments(reportDir: Path): List<Attachment>
  fun checkCrash(crashContent: String)
}

object ThreadDumper {
  /**
   * Omits the lock details the IDE's dumper writes.
   */
  fun dumpThreadInfo(info: ThreadInfo, writer: Writer) {
    writer.write("\"${info.threadName}\" ${info.threadState}\n")
    info.stackTrace.forEach { writer.write("\tat $it\n") }
  }
}
