package com.garnevel.core.eula

/**
 * Source of the versioned EULA document as raw JSON. Blocking: call off the
 * main thread.
 */
fun interface EulaTextSource {
  /**
   * Returns unparsed JSON. Failures surface as exceptions, not as an empty string.
   */
  fun fetch(lang: String, audience: EulaAudience): String
}
