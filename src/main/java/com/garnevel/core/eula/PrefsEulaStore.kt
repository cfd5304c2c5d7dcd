/*
 * Stores EULA texts and accepted versions in one private SharedPreferences file, with the "text:"
 * and "accepted:" key prefixes keeping them apart.
 */
package com.garnevel.core.eula

import android.content.Context
import android.content.SharedPreferences

class PrefsEulaStore(context: Context) : EulaStore {
  private val prefs = context.applicationContext.getSharedPreferences("garnevel.eula", Context.MODE_PRIVATE)
  override fun text(lang: String, audience: EulaAudience): String? =
    prefs.getString("text:$lang:${audience.wire}", null)
  override fun putText(lang: String, audience: EulaAudience, json: String) {
    // apply() queues the disk write in the background, unlike putAccepted.
    prefs.edit().putString("text:$lang:${audience.wire}", json).apply()
  }
  override fun accepted(scope: String): String? = prefs.getString("accepted:$scope", null)
  override fun putAccepted(scope: String, version: String?) {
    val edit = prefs.edit()
    // A null version removes the key, so accepted() then returns null.
    if (version == null) edit.remove("accepted:$scope") else edit.putString("accepted:$scope", version)
    // Written synchronously.
    edit.commit()
  }
}
