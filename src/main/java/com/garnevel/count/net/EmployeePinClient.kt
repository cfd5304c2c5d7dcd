package com.garnevel.count.net

import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.count.domain.PinResolution
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Checks an employee PIN with the back office: POST `/api/employees/verify-pin` `{pin}`.
 *
 * 200 `{employeeId, name}` proves the PIN; 401/403/404 refuse it; 423 or 429 mean the back office
 * has locked PIN entry for this device. A transport failure, a server error or an answer that
 * can't be read is [PinResolution.Unreachable], so an outage never reads as a wrong PIN.
 */
class EmployeePinClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    suspend fun verify(pin: String): PinResolution = withContext(Dispatchers.IO) {
        val body = mapper.createObjectNode().put("pin", pin)
        val builder = Request.Builder()
            .url("$base/api/employees/verify-pin")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        try {
            http.newCall(builder.build()).execute().use { response ->
                when (response.code) {
                    200 -> {
                        val root = mapper.readTree(response.body?.string().orEmpty())
                        val id = (root.get("employeeId") ?: root.get("EmployeeId"))?.asText()
                            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                            ?: return@withContext PinResolution.Unreachable
                        val name = (root.get("name") ?: root.get("Name"))?.asText().orEmpty()
                        PinResolution.Proven(id, name)
                    }
                    401, 403, 404 -> PinResolution.Refused
                    423, 429 -> PinResolution.LockedOut
                    else -> PinResolution.Unreachable
                }
            }
        } catch (_: IOException) {
            PinResolution.Unreachable
        } catch (_: RuntimeException) {
            PinResolution.Unreachable
        }
    }
}
