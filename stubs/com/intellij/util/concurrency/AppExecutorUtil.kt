// Stand-in for the host IDE's platform API.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val service = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
  fun getAppExecutorService(): ExecutorService = service
}
