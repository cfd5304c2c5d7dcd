/*
 * Keeps EULA texts and accepted versions in two in-memory maps, with texts keyed by language plus
 * audience wire value.
 */
package com.garnevel.core.eula

class MemoryEulaStore : EulaStore {
  private val texts = mutableMapOf<String, String>()
  private val accepted = mutableMapOf<String, String>()

  override fun text(lang: String, audience: EulaAudience): String? = texts["$lang:${audience.wire}"]
  override fun putText(lang: String, audience: EulaAudience, json: String) { texts["$lang:${audience.wire}"] = json }
  override fun accepted(scope: String): String? = accepted[scope]

  override fun putAccepted(scope: String, version: String?) {
    // A null version removes the scope, so accepted() then returns null.
    if (version == null) accepted.remove(scope) else accepted[scope] = version
  }
}
