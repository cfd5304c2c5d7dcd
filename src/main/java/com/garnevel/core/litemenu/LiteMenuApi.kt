/*
 * Wraps the shop's Lite menu HTTP endpoints in suspend functions that run blocking OkHttp calls on
 * the IO dispatcher. Every request starts from builder, which joins a path to base and adds the
 * bearer token and a JSON Accept header. Simple writes go through send, and raw reads parse the
 * body with the shared mapper; both turn a non-2xx status into a LiteMenuHttpException carried in
 * a failed Result. The photo and spreadsheet reads use the slower client and return a
 * MenuReadResult instead, and the top-up call returns a TopUpLinkResult; in both, an IOException
 * means Offline. fetchOnlineMenu walks paged results until the server's total is reached.
 */
package com.garnevel.core.litemenu

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for the Lite menu endpoints.
 */
class LiteMenuApi(private val connection: LiteMenuConnection) {

    private val base = connection.baseUrl.trimEnd('/')
    private val mapper = LiteMenuWire.mapper
    private val json = "application/json".toMediaType()

    /** A sibling of the shared client with longer timeouts, used by the menu reads. */
    private val slow by lazy {
        // newBuilder keeps the shared client's connection pool and interceptors and changes only
        // the read and write timeouts, leaving the connect timeout as it was; being lazy, it is
        // built on the first menu or spreadsheet read.
        connection.http.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /** The shop's credit offer. */
    suspend fun credit(): Result<CreditOffer> = withContext(Dispatchers.IO) {
        // The body is read before the status check so the server's error text can feed reasonOf;
        // any exception, whether HTTP or parsing, becomes a failed Result.
        runCatching {
            connection.http.newCall(builder("$base/api/lite/credit").get().build())
                .execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw LiteMenuHttpException(response.code, LiteMenuWire.reasonOf(text))
                    }
                    LiteMenuWire.parseCredit(text)
                }
        }
    }

    /**
     * Ask the server for a pay-in link for the given amount; the owner's PIN goes along.
     * Network failures report Offline, anything else Failed.
     */
    suspend fun topUpLink(amount: BigDecimal, ownerPin: String): TopUpLinkResult =
        withContext(Dispatchers.IO) {
            try {
                // Jackson writes the map as {"Amount":…, "Pin":…}, with the BigDecimal kept as a
                // JSON number rather than a string.
                val body = mapper.writeValueAsString(
                    mapOf("Amount" to amount, "Pin" to ownerPin)
                ).toRequestBody(json)
                // Both the status and the possibly null body go to topUpOutcome, which decides
                // every non-exception result.
                connection.http.newCall(
                    builder("$base/api/lite/credit/top-up-link").post(body).build()
                ).execute().use { response ->
                    LiteMenuWire.topUpOutcome(response.code, response.body?.string())
                }
            } catch (_: IOException) {
                // IOException is caught before Exception on purpose; in the other order Offline
                // could never be returned.
                TopUpLinkResult.Offline
            } catch (_: Exception) {
                TopUpLinkResult.Failed
            }
        }

    /** Read a menu card photo into items. */
    suspend fun readMenu(photo: ByteArray, mime: String): MenuReadResult =
        withContext(Dispatchers.IO) {
            // The part's file name comes from the mime subtype: "image/png" gives "menu.png", and
            // a mime with no slash gives "menu.jpg". The multipart is built outside the try, so an
            // invalid mime string throws from toMediaType to the caller instead of becoming
            // Refused.
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "photo",
                    "menu.${mime.substringAfter('/', "jpg")}",
                    photo.toRequestBody(mime.toMediaType())
                )
                .build()
            try {
                slow.newCall(
                    builder("$base/api/lite/menu/read").post(multipart).build()
                ).execute().use { response ->
                    val text = response.body?.string()
                    when {
                        // A blank success body is replaced with "{}" so parseRead always receives
                        // JSON object text.
                        response.isSuccessful -> LiteMenuWire.parseRead(text.orEmpty().ifBlank { "{}" })
                        // 402 gets its own parser rather than a generic refusal; other failures
                        // use the server's reason, or "HTTP 500" style text when reasonOf finds
                        // none.
                        response.code == 402 -> LiteMenuWire.parseNoCredit(text)
                        else -> MenuReadResult.Refused(
                            LiteMenuWire.reasonOf(text) ?: "HTTP ${response.code}"
                        )
                    }
                }
            } catch (_: IOException) {
                MenuReadResult.Offline
            } catch (e: Exception) {
                // A catch-all: anything else we could not deal with.
                MenuReadResult.Refused(e.javaClass.simpleName)
            }
        }

    /**
     * Read a menu spreadsheet into items, the same way as [readMenu].
     */
    suspend fun readItems(
        file: ByteArray,
        fileName: String,
        mime: String,
    ): MenuReadResult = withContext(Dispatchers.IO) {
        // Unlike readMenu, the caller's fileName is sent unchanged; the status and exception
        // handling below are the same.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                fileName,
                file.toRequestBody(mime.toMediaType())
            )
            .build()
        try {
            slow.newCall(
                builder("$base/api/lite/items/read").post(multipart).build()
            ).execute().use { response ->
                val text = response.body?.string()
                when {
                    response.isSuccessful -> LiteMenuWire.parseRead(text.orEmpty().ifBlank { "{}" })
                    response.code == 402 -> LiteMenuWire.parseNoCredit(text)
                    else -> MenuReadResult.Refused(
                        LiteMenuWire.reasonOf(text) ?: "HTTP ${response.code}"
                    )
                }
            }
        } catch (_: IOException) {
            MenuReadResult.Offline
        } catch (e: Exception) {
            // Any non-IO exception is reported by its simple class name, so the caller gets a
            // Refused result and no exception reaches it.
            MenuReadResult.Refused(e.javaClass.simpleName)
        }
    }

    /** Replace a dish's choices. */
    suspend fun putChoices(id: UUID, body: ObjectNode): Result<Unit> =
        send(builder("$base/api/lite/online-shop/menu/$id/choices").put(body.toBody()))

    /**
     * Upload a dish photo as a multipart form part; the file extension follows the mime type.
     */
    suspend fun uploadPhoto(
        id: UUID,
        photo: ByteArray,
        mime: String,
    ): Result<Unit> {
        // Only send switches to the IO dispatcher, so this multipart is built on the caller's
        // dispatcher; "image/webp" gives "dish.webp".
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "photo",
                "dish.${mime.substringAfter('/', "jpg")}",
                photo.toRequestBody(mime.toMediaType())
            )
            .build()
        return send(builder("$base/api/lite/online-shop/menu/$id/photo").post(multipart))
    }

    /** A product by id, raw. */
    suspend fun fetchProduct(id: UUID): Result<ObjectNode> = withContext(Dispatchers.IO) {
        runCatching {
            connection.http.newCall(
                builder("$base/api/products/$id").get().build()
            ).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw LiteMenuHttpException(response.code, LiteMenuWire.reasonOf(text))
                }
                // The cast requires a JSON object; an array or scalar body throws
                // ClassCastException, which runCatching turns into a failure.
                mapper.readTree(text.ifBlank { "{}" }) as ObjectNode
            }
        }
    }

    /** A dish's online menu item by id, raw: its choices and online switches. */
    suspend fun fetchMenuItem(id: UUID): Result<ObjectNode> = withContext(Dispatchers.IO) {
        runCatching {
            // Uses the same menu item path that setOnline writes to.
            connection.http.newCall(builder(menuItem(id)).get().build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw LiteMenuHttpException(response.code, LiteMenuWire.reasonOf(text))
                }
                mapper.readTree(text.ifBlank { "{}" }) as ObjectNode
            }
        }
    }

    /**
     * An add-on by id, raw.
     */
    suspend fun fetchAddOn(id: UUID): Result<ObjectNode> = withContext(Dispatchers.IO) {
        runCatching {
            connection.http.newCall(
                builder("$base/api/add-ons/$id").get().build()
            ).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw LiteMenuHttpException(response.code, LiteMenuWire.reasonOf(text))
                }
                mapper.readTree(text.ifBlank { "{}" }) as ObjectNode
            }
        }
    }

    /**
     * Put the whole product shape back for the given id.
     */
    suspend fun updateProduct(id: UUID, body: ObjectNode): Result<Unit> =
        send(builder("$base/api/products/$id").put(body.toBody()))

    /**
     * Create a product from the given product shape.
     */
    suspend fun createProduct(body: ObjectNode): Result<Unit> =
        send(builder("$base/api/products").post(body.toBody()))

    /**
     * Set whether a dish is online in the shop; only the Online flag is sent.
     */
    suspend fun setOnline(id: UUID, online: Boolean): Result<Unit> = send(
        builder("$base/api/lite/online-shop/menu/$id").put(
            mapper.createObjectNode().put("Online", online).toBody()
        )
    )

    /**
     * Rename a menu category.
     */
    suspend fun renameCategory(from: String, to: String): Result<Unit> = send(
        builder("$base/api/lite/menu/categories/rename").put(
            mapper.createObjectNode().put("From", from).put("To", to).toBody()
        )
    )

    /**
     * Mark a dish sold out or available again.
     */
    suspend fun setSoldOut(id: UUID, soldOut: Boolean): Result<Unit> = send(
        builder("$base/api/lite/online-shop/menu/$id/sold-out").put(
            mapper.createObjectNode().put("SoldOut", soldOut).toBody()
        )
    )

    /** Set a dish's daily count, or clear it with null. */
    suspend fun setDailyCount(id: UUID, count: Int?): Result<Unit> = send(
        builder("$base/api/lite/online-shop/menu/$id/daily-count").put(
            mapper.createObjectNode().apply {
                // A null count is sent as an explicit {"Count":null} rather than leaving the key
                // out; otherwise {"Count":5}.
                if (count == null) putNull("Count") else put("Count", count)
            }.toBody()
        )
    )

    /**
     * Every product the shop has, reduced to its online flags. Walks the pages, at most 40,
     * until a page comes back empty or the reported total is reached.
     */
    suspend fun fetchOnlineMenu(): Result<List<OnlineFlags>> = withContext(Dispatchers.IO) {
        // Pages are fetched one after another, and any failed page fails the whole Result,
        // discarding the pages already gathered.
        runCatching {
            val all = mutableListOf<OnlineFlags>()
            // Pages start at 1, and the loop ends after page 40 whatever the total says.
            for (page in 1..40) {
                val node = connection.http.newCall(
                    builder("$base/api/lite/online-shop/menu?filter=all&page=$page").get().build()
                ).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw LiteMenuHttpException(response.code, LiteMenuWire.reasonOf(text))
                    }
                    mapper.readTree(text.ifBlank { "{}" })
                }
                // A missing Items field is treated as an empty page, which ends the loop.
                val items = LiteMenuWire.field(node, "Items")?.toList().orEmpty()
                // Items that OnlineFlags.of rejects are skipped, so all.size can stay below the
                // total; the loop then runs until an empty page or page 40.
                items.mapNotNull(OnlineFlags::of).forEach(all::add)
                // A missing or non-numeric Total gives 0, which makes the check below stop after
                // the first page.
                val total = LiteMenuWire.field(node, "Total")?.asInt(0) ?: 0
                // Example: with Total 45 and 20 items a page, all grows to 20, 40, then 45, and
                // the loop stops after page 3.
                if (items.isEmpty() || all.size >= total) break
            }
            all
        }
    }

    // === private helpers ===

    private fun menuItem(id: UUID) = "$base/api/lite/online-shop/menu/$id"

    /**
     * On success the body is never read, and use closes the response; on failure it is read only
     * to extract the reason.
     */
    private suspend fun send(request: Request.Builder): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                connection.http.newCall(request.build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw LiteMenuHttpException(
                            response.code,
                            LiteMenuWire.reasonOf(response.body?.string())
                        )
                    }
                }
            }
        }

    /**
     * Serializes with the shared mapper and labels the body application/json, as every JSON write
     * here expects.
     */
    private fun ObjectNode.toBody(): RequestBody =
        mapper.writeValueAsString(this).toRequestBody(json)

    /**
     * connection.token is read each time a request is built, not cached in this class; header
     * replaces any earlier value of the same name.
     */
    private fun builder(url: String) =
        Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${connection.token}")
            .header("Accept", "application/json")
}
