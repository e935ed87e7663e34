// Stand-in for the host IDE's platform API.
package com.intellij.openapi.extensions

class ExtensionNotApplicableException : RuntimeException() {
  companion object {
    /**
     * This always builds a new exception, while the platform may reuse one instance.
     */
    fun create() = ExtensionNotApplicableException()
  }
}
