// Stand-in for the host IDE's platform API.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  internal val values = ConcurrentHashMap<String, Boolean>()
  /**
   * An undefined key gives false here, where the platform throws.
   */
  fun `is`(key: String, default: Boolean = false) = values[key] ?: System.getProperty(key)?.toBoolean() ?: default
  fun get(key: String) = RegistryValue(key)
}

class RegistryValue(private val key: String) {
  fun setValue(value: Boolean) {
    Registry.values[key] = value
  }
}
