/*
 * Samples the IDE with async-profiler while a freeze is handled and writes a JFR snapshot into the
 * report directory, so it can be attached to the freeze report. start builds an async-profiler
 * command string and runs it. stop halts profiling on a pooled thread and waits up to 20 seconds,
 * logging an error with that thread's dump on timeout. A start failure or a stop timeout sets
 * disabledOnError, which makes later start, stop and getAttachments calls do nothing for the rest
 * of the instance's life.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.diagnostic.FreezeProfiler
import com.intellij.diagnostic.ThreadDumper
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.openapi.util.registry.Registry
import com.intellij.profiler.ultimate.async.extractor.AsyncProfilerExtractor
import com.intellij.util.concurrency.AppExecutorUtil
import one.profiler.AsyncProfiler
import org.jetbrains.concurrency.AsyncPromise
import java.io.StringWriter
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

private class AsyncFreezeProfiler : FreezeProfiler {
  /**
   * Loaded on first use. The value is null if loading fails, and every call through ?. then does
   * nothing.
   */
  internal val profiler: AsyncProfiler? by lazy {
    createProfiler(AsyncProfilerExtractor)
  }

  private val event by lazy {
    when {
      // checkCpuEventAvailable returns true when the profiler is null, so a missing profiler still
      // selects "cpu".
      SystemInfoRt.isLinux && !checkCpuEventAvailable() -> "itimer"
      else -> "cpu"
    }
  }

  private var disabledOnError = false

  private var DEBUG = false

  init {
    // Only available in EAP or internal builds, never when running from sources
    if (!DEBUG) {
      val app = ApplicationManager.getApplication()
      // Throwing this exception from init excludes the implementation from the extension point.
      if (PluginManagerCore.isRunningFromSources() || (!app.isEAP && !app.isInternal)) throw ExtensionNotApplicableException.create()
    }
  }

  private fun createSnapshotAttachment(file: Path): Attachment {
    return Attachment("snapshot.jfr", file, "CPU Profiler snapshot").also {
      it.isIncluded = true
    }
  }

  override fun start(dir: Path) {
    if (disabled()) return
    var cmd: String? = null

    try {
      // Wall-clock sampling covers threads whether or not they are running on CPU.
      val eventAdjusted = if (Registry.`is`("freeze.reporter.profiling.all.threads")) "wall" else event
      val dbgHelpParameter = AsyncProfilerExtractor.dbgHelpOption()?.let { ",$it" } ?: ""
      // With event cpu and no dbghelp option, this yields
      // "start,interval=10ms,event=cpu,jfr,chunktime=10s,file=<dir>/snapshot.jfr".
      cmd = "start,interval=10ms,event=$eventAdjusted,jfr,chunktime=10s,file=${dir.resolve("snapshot.jfr")}${dbgHelpParameter}"
      profiler?.execute(cmd)
    }
    catch (e: Exception) {
      LOG.warn(
        """"
        |Error starting async-profiler: $cmd
        |Async-profiler path: ${AsyncProfilerExtractor.getNativeAgentPath()}
      """.trimMargin(), e
      )
      // cmd is logged as null if the exception came before it was assigned.
      disabledOnError = true
    }
  }

  override fun stop() {
    if (disabled()) return

    val resultPromise = AsyncPromise<Long>()
    val timeoutSec = 20

    var stopThreadId: Long = -1
    var startNs: Long = -1L

    try {
      // The native stop runs on a pooled thread, so a hang is bounded by the timeout below rather
      // than blocking the caller.
      AppExecutorUtil.getAppExecutorService().execute {
        val stopTimeNs = try {
          //start stage
          startNs = System.nanoTime()
          // Recorded first so the timeout handler can find and dump this thread. It stays -1 if
          // the task never ran, and then no dump is taken.
          stopThreadId = Thread.currentThread().id

          //stop stage
          val start = System.nanoTime()
          profiler?.stop()
          System.nanoTime() - start
        }
        catch (e: Throwable) {
          resultPromise.setError(e)
          return@execute
        }
        resultPromise.setResult(stopTimeNs)
      }

      // Throws TimeoutException after 20 seconds. Other failures fall through to the final catch
      // and are ignored.
      val stopExecutionTime = resultPromise.blockingGet(timeoutSec, TimeUnit.SECONDS)
      stopExecutionTime?.let {
        LOG.debug("Freeze profiler stop took ${TimeUnit.NANOSECONDS.toMillis(it)}ms")
      }
    }
    catch (ignored: TimeoutException) {
      val attachments = arrayListOf<Attachment>()
      var executionTime = -1L

      //add stop stage thread dump
      if (stopThreadId != -1L) {
        // Elapsed time since the pooled task began. For example, a task that started 500 ms after
        // submission reports about 19,500 ms.
        executionTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        try {
          // Int.MAX_VALUE requests the full stack depth.
          val threadInfo = ManagementFactory.getThreadMXBean().getThreadInfo(stopThreadId, Int.MAX_VALUE)
          val stopThreadDump = StringWriter().also {
            ThreadDumper.dumpThreadInfo(threadInfo, it)
          }.toString()

          attachments.add(Attachment("stopThreadDump.txt", stopThreadDump).also {
            it.isIncluded = true
          })
        }
        catch (ignored: Throwable) {
        }
      }

      val message = """
        Timeout while stopping freeze profiler ($timeoutSec seconds).
        Stop thread id: ${stopThreadId}
        Executed for: $executionTime ms
      """.trimIndent()

      // The Throwable gives the error report a stack trace. Setting disabledOnError afterwards
      // keeps a stuck profiler from being used again.
      LOG.error(message, Throwable(message), *attachments.toTypedArray())
      disabledOnError = true
    }
    catch (ignored: Exception) {
    }
  }

  private fun checkCpuEventAvailable(): Boolean =
    try {
      // The check passes only if the output contains "OK".
      profiler?.execute("check,event=cpu")?.contains("OK") ?: true
    }
    catch (e: Exception) {
      LOG.warn(e)
      false
    }

  override fun getAttachments(reportDir: Path): List<Attachment> {
    if (disabledOnError) return emptyList()

    val snapshot = reportDir.resolve("snapshot.jfr")
    // A file of 16 bytes or fewer is not attached.
    if (Files.exists(snapshot) && Files.size(snapshot) > 16) {
      return listOf(createSnapshotAttachment(snapshot))
    }
    else {
      return emptyList()
    }
  }

  override fun checkCrash(crashContent: String) {
    // Turn profiling off if this class shows up in the crash report
    val canonicalName = javaClass.canonicalName
    if (crashContent.contains(canonicalName)) {
      LOG.info("Disable AsyncFreezeProfiler (freeze.reporter.profiling registry) due to is caused a crash")
      // Setting the registry value off makes disabled() true for all later calls.
      Registry.get("freeze.reporter.profiling").setValue(false)
    }
  }

  /**
   * With default false, profiling stays off unless the registry key is enabled.
   */
  private fun disabled() = disabledOnError || !Registry.`is`("freeze.reporter.profiling", false)
}

private fun createProfiler(extractor: AsyncProfilerExtractor): AsyncProfiler? =
  try {
    // Any Throwable, native link errors included, is logged and turned into null.
    AsyncProfiler.getInstance(extractor.getNativeAgentPath())
  }
  catch (e: Throwable) {
    LOG.warn("Cannot load async-profiler", e)
    null
  }

private val LOG = Logger.getInstance(AsyncFreezeProfiler::class.java)
