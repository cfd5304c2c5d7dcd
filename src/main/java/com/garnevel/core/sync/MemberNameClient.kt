/*
 * Sends one member rename to the server as an authenticated JSON POST carrying the employee, till
 * and new name, then maps the response status to a reply. Network failures propagate as
 * IOException to the caller. The name-length limit is enforced by MemberRename after trimming.
 */
package com.garnevel.core.sync

import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.MemberNameReply
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.UUID

/**
 * POST /api/terminal-members/{id}/name — rename a member from the Till. The HTTP
 * status is mapped to a [MemberNameReply].
 */
class MemberNameClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient,
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    @Throws(IOException::class)
    fun rename(customerId: UUID, employeeId: UUID, tillId: UUID, name: String): MemberNameReply {
        val body = mapper.createObjectNode()
            .put("EmployeeId", employeeId.toString())
            .put("TillId", tillId.toString())
            .put("Name", name)
        val builder = Request.Builder()
            .url("$base/api/terminal-members/$customerId/name")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(mapper.writeValueAsString(body).toRequestBody("application/json".toMediaType()))
        // use closes the response; the body is never read, only the status code.
        return http.newCall(builder.build()).execute().use { r ->
            when (r.code) {
                in 200..299 -> MemberNameReply.Renamed
                403 -> MemberNameReply.NotAllowed
                404 -> MemberNameReply.NotFound
                // A 409 status is reported as the member not yet being synced.
                409 -> MemberNameReply.NotSynced
                else -> MemberNameReply.Failed
            }
        }
    }

    companion object {
        const val MAX_NAME_LENGTH = 100
    }
}
