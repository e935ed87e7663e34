// Stand-in for the host IDE's platform API.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class AsyncPromise<T> {
  private val future = CompletableFuture<T>()
  fun setResult(result: T) = future.complete(result)
  fun setError(error: Throwable) = future.completeExceptionally(error)
  fun blockingGet(timeout: Int, unit: TimeUnit): T? = future.get(timeout.toLong(), unit)
}
