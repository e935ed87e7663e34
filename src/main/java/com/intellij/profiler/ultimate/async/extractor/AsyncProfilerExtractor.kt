/*
 * Copies the async-profiler native library bundled beside AsyncProfiler into a temporary file on
 * first use and returns that file's absolute path. The lazy value keeps one copy per JVM, and the
 * copy is deleted on exit. On an unsupported platform every access throws IllegalStateException,
 * because a lazy whose initializer failed runs it again next time.
 */
package com.intellij.profiler.ultimate.async.extractor

import com.intellij.openapi.util.SystemInfoRt
import one.profiler.AsyncProfiler
import java.io.File

object AsyncProfilerExtractor {
  private val extractedAgentPath by lazy {
    val arch = mapOf("amd64" to "x64", "aarch64" to "arm64")[System.getProperty("os.arch")]
    // Only Linux needs the architecture, so amd64 Linux reads /linux-x64/libasyncProfiler.so while
    // any Mac reads /macos.
    val platform = if (SystemInfoRt.isMac) "macos" else if (SystemInfoRt.isLinux && arch != null) "linux-$arch" else null
    val library = platform?.let { AsyncProfiler::class.java.getResourceAsStream("/$it/libasyncProfiler.so") }
      ?: throw IllegalStateException("No async-profiler library for this platform")
    File.createTempFile("libasyncProfiler", ".so").apply {
      deleteOnExit()
      writeBytes(library.use { it.readBytes() })
    }.absolutePath
  }

  fun getNativeAgentPath(): String = extractedAgentPath

  // The served async-profiler has no Windows build, so there is no dbghelp library to pass.
  fun dbgHelpOption(): String? = null
}
