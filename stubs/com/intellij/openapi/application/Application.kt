// Stand-in for the host IDE's platform API.
package com.intellij.openapi.application

class Application {
  /**
   * These read plain system properties, unlike the platform.
   */
  val isEAP get() = java.lang.Boolean.getBoolean("application.eap")
  val isInternal get() = java.lang.Boolean.getBoolean("application.internal")
}

object ApplicationManager {
  private val application = Application()
  fun getApplication() = application
}
