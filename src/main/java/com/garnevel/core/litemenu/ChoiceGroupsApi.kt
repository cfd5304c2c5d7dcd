/*
 * Sends the shared choice-group requests to the server and returns each raw response body as text.
 * Every public method builds an authorized JSON request under base and runs it through call on the
 * IO dispatcher. ChoiceGroupsWire writes the bodies: create sends the group with its products,
 * update leaves the products out, and setProducts replaces them with a separate PUT.
 */
package com.garnevel.core.litemenu

import com.garnevel.core.litechoices.SharedGroup
import java.net.URLEncoder
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ChoiceGroupsApi(private val connection: LiteMenuConnection) {

    /**
     * trimEnd drops any trailing slashes from baseUrl, so a base that ends in '/' still gives a
     * single slash before the path.
     */
    private val base: String = connection.baseUrl.trimEnd('/') + "/api/lite/choice-groups"

    private val json = "application/json".toMediaType()

    private fun builder(url: String): Request.Builder {
        val builder = Request.Builder().url(url)
            .header("Authorization", "Bearer ${connection.token}")
            .header("Accept", "application/json")
        return builder
    }

    /**
     * execute blocks, so it runs on Dispatchers.IO. use closes the response both on success and
     * when the error is thrown, and a missing body is read as empty.
     */
    private suspend fun call(b: Request.Builder): String = withContext(Dispatchers.IO) {
        connection.http.newCall(b.build()).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) throw LiteMenuHttpException(response.code, LiteMenuWire.reasonOf(body))
            body
        }
    }

    /** The key goes into the address, so it is escaped. */
    private fun id(key: String): String =
        URLEncoder.encode(key, "UTF-8")

    suspend fun list(): String =
        call(builder(base).get())

    suspend fun create(g: SharedGroup): String {
        val wire = ChoiceGroupsWire.write(ChoiceGroupsWire.body(g, withProducts = true))
        return call(builder(base).post(wire.toRequestBody(json)))
    }

    suspend fun update(g: SharedGroup): String {
        val wire = ChoiceGroupsWire.write(ChoiceGroupsWire.body(g, withProducts = false))
        return call(builder("$base/${id(g.key)}").put(wire.toRequestBody(json)))
    }

    suspend fun setProducts(key: String, g: SharedGroup): String {
        val wire = ChoiceGroupsWire.write(ChoiceGroupsWire.productsBody(g))
        return call(builder("$base/${id(key)}/products").put(wire.toRequestBody(json)))
    }

    suspend fun delete(key: String): String =
        call(builder("$base/${id(key)}").delete())
}
