package com.garnevel.core.eula

/**
 * Persistence for the EULA text shown per language and audience, and for the
 * accepted version per scope.
 */
interface EulaStore {
  /**
   * Null when nothing is stored for this language and audience pair.
   */
  fun text(lang: String, audience: EulaAudience): String?
  fun putText(lang: String, audience: EulaAudience, json: String)

  /** Accepted version for [scope]; a null version in [putAccepted] clears it. */
  fun accepted(scope: String): String?
  fun putAccepted(scope: String, version: String?)
}
