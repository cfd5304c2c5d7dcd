package com.garnevel.core.eula

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure EULA decision rules. No Android dependencies.
 */
object EulaRules {

  /**
   * Whether the acceptance gate must show. All inputs may be null; only an
   * affirmatively-required document whose version matches neither the
   * server-side nor the local acceptance gates.
   */
  fun needsGate(
    info: EulaInfo?,
    serverAccepted: String? = null,
    localAccepted: String? = null,
  ): Boolean {
    if (info == null) return false
    // A document that is not required, or has a blank version, never shows the gate, even when
    // nothing has been accepted.
    if (!info.required || info.version.isBlank()) return false
    // Acceptance from either side is enough. The server copy is checked first, but the order does
    // not change the result.
    if (serverAccepted == info.version) return false
    if (localAccepted == info.version) return false
    return true
  }

  /** Normalise a locale tag (`th-TH`, `ms-MY`, `en-GB`) to a supported 2-letter code. */
  fun lang(language: String?): String =
    when (language?.lowercase(Locale.ROOT)?.take(2)) {
      "th" -> "th"
      "ms" -> "ms"
      else -> "en"
    }

  /** Parse the `Eula` block off a config/login payload (null-safe). */
  fun info(config: JSONObject?): EulaInfo? {
    // A payload without an `Eula` object yields null, which [needsGate] treats as no gate.
    val eu = config?.optJSONObject("Eula") ?: return null
    return EulaInfo(
      version = if (eu.isNull("Version")) "" else eu.optString("Version", ""),
      required = eu.optBoolean("Required", false),
    )
  }

  /**
   * Parse a versioned EULA document. Sections that are not JSON objects are
   * skipped; missing or null string fields become "".
   */
  fun parseDocument(text: String): EulaDocument {
    // Throws JSONException if the text is not a JSON object.
    val v = JSONObject(text)
    val arr = v.optJSONArray("Sections") ?: JSONArray()
    // org.json's optString turns a JSON null into the text "null", so null is checked first.
    fun s(o: JSONObject, k: String): String = if (o.isNull(k)) "" else o.optString(k, "")
    val sections = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
      EulaSection(id = s(o, "Id"), heading = s(o, "Heading"), body = s(o, "Body"))
    }
    return EulaDocument(
      version = s(v, "Version"),
      required = v.optBoolean("Required", false),
      title = s(v, "Title"), updated = s(v, "Updated"), sections = sections,
    )
  }
}
