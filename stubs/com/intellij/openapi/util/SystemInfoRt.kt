// Stand-in for the host IDE's platform API.
package com.intellij.openapi.util

object SystemInfoRt {
  private val osName = System.getProperty("os.name").lowercase()
  val isLinux = osName.startsWith("linux")
  val isMac = osName.startsWith("mac")
}
