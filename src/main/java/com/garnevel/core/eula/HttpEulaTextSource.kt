package com.garnevel.core.eula

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/**
 * Blocking HttpURLConnection GET of the versioned EULA JSON document. Returns
 * the raw JSON body on 2xx and throws [EulaHttpException] on anything else.
 */
class HttpEulaTextSource(server: String) : EulaTextSource {
  private val root = server.trim().trimEnd('/')

  override fun fetch(lang: String, audience: EulaAudience): String {
    // Only `lang` is URL-encoded. `audience.wire` goes into the query as it is.
    val url = URI("$root/api/public/eula?lang=${URLEncoder.encode(lang, "UTF-8")}&audience=${audience.wire}").toURL()
    val c = url.openConnection() as HttpURLConnection
    try {
      c.apply {
        // Times are in milliseconds. With redirects off, a 3xx response fails as
        // EulaHttpException.
        connectTimeout = 15_000; readTimeout = 20_000; instanceFollowRedirects = false
        setRequestProperty("Accept", "application/json")
      }
      val code = c.responseCode
      if (code !in 200..299) throw EulaHttpException(code)
      // The body is always read as UTF-8, whatever charset the response declares.
      return BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).use { it.readText() }
    } finally { c.disconnect() }
  }
}
