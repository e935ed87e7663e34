// Stand-in for the host IDE's platform API.
package com.intellij.ide.plugins

object PluginManagerCore {
  /**
   * This is always false here, while the platform checks how the IDE was launched.
   */
  fun isRunningFromSources() = false
}
