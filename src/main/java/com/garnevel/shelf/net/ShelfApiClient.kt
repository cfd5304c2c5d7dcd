package com.garnevel.shelf.net

import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp client for the shelf API.
 *
 * A `401` becomes [ShelfAuthExpired], and a transport failure while
 * sending a command becomes [CommandAnswer.Transient] instead of an exception.
 */
class ShelfApiClient(
  private val baseUrl: String,
  private val token: String,
  private val http: OkHttpClient = OkHttpClient(),
) : ShelfApi {

  override suspend fun tasks(
    storeId: UUID?,
    employeeId: UUID?,
    openOnly: Boolean,
  ): List<ShelfTask> =
    get(
      "tasks",
      mapOf(
        "storeId" to storeId?.toString(),
        "employeeId" to employeeId?.toString(),
        "openOnly" to openOnly.toString(),
      ),
      ::parseTasks,
    )

  override suspend fun task(taskId: UUID): ShelfTask =
    get("tasks/$taskId", emptyMap(), ::parseTaskBody)

  override suspend fun changes(storeId: UUID?, after: String?): ShelfChanges =
    get("changes", mapOf("storeId" to storeId?.toString(), "after" to after?.ifBlank { null }), ::parseChanges)

  override suspend fun scan(storeId: UUID?, code: String): ScanResult =
    get("scan", mapOf("storeId" to storeId?.toString(), "code" to code), ::parseScan)

  override suspend fun location(storeId: UUID?, code: String): ShelfBalance? =
    try {
      get("locations/${encodeSegment(code)}", mapOf("storeId" to storeId?.toString()), ::parseBalanceBody)
    } catch (refused: ShelfRefused) {
      // A code with nothing under it is no location, not a failure.
      if (refused.status == 404) null else throw refused
    }

  override suspend fun balances(storeId: UUID?): List<ShelfBalance> =
    get("balances", mapOf("storeId" to storeId?.toString()), ::parseBalances)

  override suspend fun settings(): ShelfSettings = get("settings", emptyMap(), ::parseSettings)

  override suspend fun presence(body: String) = withContext(Dispatchers.IO) {
    val request = request(root() + "presence").post(body.toRequestBody(JSON)).build()
    http.newCall(request).execute().use { response ->
      when {
        response.code == 401 -> throw ShelfAuthExpired()
        !response.isSuccessful -> throw ShelfRefused(response.code)
      }
    }
  }

  override suspend fun send(route: String, body: String): CommandAnswer = withContext(Dispatchers.IO) {
    try {
      val request = request(root() + route.trimStart('/')).post(body.toRequestBody(JSON)).build()
      http.newCall(request).execute().use { response ->
        if (response.code == 401) return@withContext CommandAnswer.AuthExpired
        val result = parseCommandResult(response.body?.string().orEmpty())
        if (result != null) {
          CommandAnswer.Answered(response.code, result)
        } else {
          CommandAnswer.Transient("HTTP ${response.code}")
        }
      }
    } catch (e: IOException) {
      // An unreachable server is no answer; report it as transient.
      CommandAnswer.Transient(e.javaClass.simpleName)
    }
  }

  /** GET that treats anything but a readable 2xx as a stop. */
  private suspend fun <T> get(
    route: String,
    query: Map<String, String?>,
    parse: (String) -> T,
  ): T = withContext(Dispatchers.IO) {
    val url = (root() + route).toHttpUrl().newBuilder().also { builder ->
      query.forEach { (key, value) -> if (value != null) builder.addQueryParameter(key, value) }
    }.build().toString()
    val request = request(url).get().build()
    http.newCall(request).execute().use { response ->
      if (response.code == 401) throw ShelfAuthExpired()
      val raw = response.body?.string().orEmpty()
      if (!response.isSuccessful) throw ShelfRefused(response.code)
      try {
        parse(raw)
      } catch (e: ShelfWireException) {
        throw IOException("Unreadable answer", e)
      }
    }
  }

  private fun root(): String = baseUrl.trimEnd('/') + "/api/shelf-ops/"

  /**
   * Every request carries the bearer token and asks for JSON.
   */
  private fun request(url: String) = Request.Builder()
    .url(url)
    .header("Authorization", "Bearer $token")
    .header("Accept", "application/json")

  /**
   * A shelf code lives in a URL path. `URLEncoder` writes a space as
   * `+`, which a path does not read as a space, so it becomes `%20`.
   */
  private fun encodeSegment(code: String): String =
    URLEncoder.encode(code, "UTF-8").replace("+", "%20")

  private companion object {
    /** Built once and shared by every request. */
    val JSON = "application/json".toMediaType()
  }
}
