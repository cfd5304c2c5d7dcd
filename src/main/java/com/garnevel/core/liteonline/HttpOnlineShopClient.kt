/*
 * Carries the app's online-shop calls to the Lite backend over HTTP and turns each JSON reply into
 * the app's models. Requests are built by get, post, put or a hand-made multipart body. Those
 * paths go through auth, which adds the Accept and bearer headers. They then go through send,
 * which runs them on the shared client or on slowClient for uploads, throws
 * OnlineShopHttpException on a non-success status and parses the body. The parsers shopOf, itemOf,
 * typesOf and pictures fill defaults for missing keys. picture alone skips send and reads raw
 * bytes.
 */
package com.garnevel.core.liteonline

import com.garnevel.core.designsystem.shoptypes.ShopTypeGroup
import com.garnevel.core.litemove.MoveCode
import java.math.BigDecimal
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Lite backend over HTTP (`/api/lite/`).
 *
 * This is the one class that knows URLs and JSON shapes. Every call is blocking,
 * so callers run it off the main thread.
 */
class HttpOnlineShopClient(
    private val baseUrl: String,
    /** Re-read on every call. */
    private val token: () -> String?,
    private val client: OkHttpClient = defaultClient(),
) : OnlineShopClient {
    /**
     * trimEnd drops any trailing slashes before the suffix is added, so both "host/" and "host"
     * give "host/api/lite/", and every path below is appended without a leading slash.
     */
    private val root = baseUrl.trimEnd('/') + "/api/lite/"

    // Uploads (item files and pictures) get a longer read timeout than the shared client.
    private val slowClient: OkHttpClient by lazy {
        // newBuilder keeps the shared client's connection pool and its connect and write timeouts
        // and changes only the read timeout. Being lazy, it is built on the first upload only.
        client.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val WEBP = "image/webp".toMediaType()

        /**
         * Used when no client is passed in. Uploads in send are switched to slowClient instead of
         * relying on these timeouts.
         */
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()

        /** Normalized hours, sorted by day, as the backend takes them. */
        fun hoursJson(hours: List<DayHours>): JSONArray {
            val days = JSONArray()
            // Hours are normalized before sorting, so the backend sees the cleaned list in
            // ascending day order. Each day becomes {"Day": d, "Ranges": [{"Opens", "Closes"}]},
            // and a day with no ranges gets an empty Ranges array.
            HoursRules.normalize(hours).sortedBy { it.day }.forEach { d ->
                days.put(JSONObject().put("Day", d.day).put("Ranges", JSONArray().also { ar ->
                    d.ranges.forEach { ar.put(JSONObject().put("Opens", it.opens).put("Closes", it.closes)) }
                }))
            }
            return days
        }
    }

    override fun saveShopfront(photo: ByteArray) {
        // Checked up front, so a non-image is refused before the upload starts.
        val type = ScreeningPhoto.requireType(photo)
        // The part name follows the detected type: "image/png" gives shopfront.png, and any other
        // accepted type is sent as shopfront.jpg.
        val name = if (type == "image/png") "shopfront.png" else "shopfront.jpg"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", name, photo.toRequestBody(type.toMediaType()))
            .build()
        val json = send(auth(Request.Builder().url(root + "online-shop/shopfront").post(body)).build())
        // A success status is not enough here: a reply without a true Saved field makes check
        // throw IllegalStateException.
        check(json.optBoolean("Saved"))
    }

    override fun removeShopfront() {
        // The reply body is ignored, so only a non-success status from send reports a failure.
        send(auth(Request.Builder().url(root + "online-shop/shopfront").delete()).build())
    }

    override fun screeningReply(text: String, photo: String?) {
        // Fails with IllegalArgumentException before any request: a 1000-character text passes,
        // while 1001 characters or only whitespace is refused.
        require(text.isNotBlank() && text.length <= 1000)
        val json = JSONObject().put("Text", text)
        // With no photo the key is left out, not sent as JSON null.
        if (photo != null) json.put("Photo", photo)
        send(post("online-shop/screening/reply", json))
    }

    override fun shop(): OnlineShop = shopOf(send(get("online-shop")))

    override fun saveName(name: String): OnlineShop =
        shopOf(send(put("online-shop/name", JSONObject().put("Name", name))))

    override fun saveDetails(details: ShopDetails): OnlineShop {
        // The trimmed copy is what gets sent, and the reply is parsed into a fresh OnlineShop
        // instead of echoing the input.
        val d = ShopDetailsRules.trimmed(details)
        return shopOf(
            send(
                put(
                    "online-shop/details",
                    JSONObject()
                        .put("Description", d.description)
                        .put("Phone", d.phone)
                        .put("AddressLine", d.addressLine)
                        .put("HoursNote", d.hoursNote),
                ),
            ),
        )
    }

    override fun shopTypes(): OnlineShopTypes = typesOf(send(get("online-shop/types")))

    override fun shopTypeSuggestions(): List<String> =
        send(get("online-shop/types/suggestions"))
            .getJSONArray("Suggestions").typeIds()

    override fun saveShopTypes(types: List<String>): OnlineShopTypes =
        typesOf(send(put("online-shop/types", JSONObject().put("Types", JSONArray(types)))))

    /**
     * Group names that match no ShopTypeGroup entry exactly are dropped, and repeats collapse in
     * the set.
     */
    private fun typesOf(o: JSONObject): OnlineShopTypes {
        val groups = o.getJSONArray("Groups")
        return OnlineShopTypes(
            types = o.getJSONArray("Types").typeIds(),
            groups = (0 until groups.length()).mapNotNull { i ->
                ShopTypeGroup.entries.firstOrNull { it.name == groups.optString(i) }
            }.toSet(),
            country = o.textOrNull("Country"),
        )
    }

    /**
     * Entries that are not strings, JSON null included, are skipped, so ["cafe", 3, null] gives
     * ["cafe"].
     */
    private fun JSONArray.typeIds(): List<String> =
        (0 until length()).mapNotNull { i -> opt(i) as? String }

    override fun saveHours(hours: List<DayHours>): OnlineShop =
        shopOf(send(put("online-shop/hours", JSONObject().put("Hours", hoursJson(hours)))))

    override fun saveClosedDays(days: List<ClosedDay>): OnlineShop {
        val json = JSONArray().also { array ->
            days.forEach { array.put(JSONObject().put("Date", it.date).put("Note", it.note ?: JSONObject.NULL)) }
        }
        return shopOf(send(put("online-shop/closed-days", JSONObject().put("ClosedDays", json))))
    }

    override fun pause(minutes: Int): OnlineShop =
        shopOf(send(post("online-shop/pause", JSONObject().put("Minutes", minutes))))

    /**
     * Shares the pause endpoint with pause(minutes); the backend tells them apart by the
     * RestOfToday key instead of Minutes.
     */
    override fun pauseRestOfToday(): OnlineShop =
        shopOf(send(post("online-shop/pause", JSONObject().put("RestOfToday", true))))

    override fun resume(): OnlineShop =
        shopOf(send(post("online-shop/resume", JSONObject())))

    override fun menu(query: String, filter: MenuFilter, page: Int): MenuPage {
        // The query is trimmed and form-encoded, so "iced tea " becomes "iced+tea". filter.wire
        // and page go into the URL unencoded.
        val q = java.net.URLEncoder.encode(query.trim(), "UTF-8")
        val o = send(get("online-shop/menu?q=$q&filter=${filter.wire}&page=$page"))
        // Missing counts read as 0 and a missing Items array as an empty page.
        return MenuPage(
            items = o.optJSONArray("Items")?.objects()?.map { itemOf(it) } ?: emptyList(),
            total = o.optInt("Total", 0),
            online = o.optInt("Online", 0),
            soldOutToday = o.optInt("SoldOutToday", 0),
        )
    }

    /**
     * The product id is encoded so characters such as "/" stay inside one path segment.
     */
    override fun setOnline(productId: String, online: Boolean): MenuItem =
        itemOf(send(put("online-shop/menu/${productId.enc()}", JSONObject().put("Online", online))))

    override fun setSoldOut(productId: String, soldOut: Boolean): MenuItem =
        itemOf(send(put("online-shop/menu/${productId.enc()}/sold-out", JSONObject().put("SoldOut", soldOut))))

    override fun moveCode(ownerPin: String): MoveCode {
        // OffsetDateTime.parse needs an ISO date-time with offset, and any other form throws
        // DateTimeParseException out of this call.
        val o = send(post("move-code", JSONObject().put("OwnerPin", ownerPin)))
        // The expiry is optional (a code without one never expires). The code is required.
        return MoveCode(
            code = o.text("Code"),
            expiresAt = o.textOrNull("ExpiresAt")?.let { OffsetDateTime.parse(it).toInstant() } ?: Instant.MAX,
        )
    }

    // Type and size are checked before the upload starts.
    override fun readItems(fileName: String, bytes: ByteArray, contentType: String?): ItemsRead {
        // Both checks throw the same exception type the server's errors use, status 400 with a
        // reason code, so callers handle local and remote refusals alike.
        val type = ItemFiles.contentType(fileName, contentType)
            ?: throw OnlineShopHttpException(400, "FileType", null)
        // The limit is 10,485,760 bytes: a file of exactly that size is sent, and one byte more is
        // refused.
        if (bytes.size > 10 * 1024 * 1024) {
            throw OnlineShopHttpException(400, "FileTooLarge", null)
        }
        // A blank file name is replaced with "items" so the multipart part always has a file name.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                fileName.ifBlank { "items" },
                bytes.toRequestBody(type.toMediaType()),
            )
            .build()
        // Uploads use the longer read timeout.
        val o = send(auth(Request.Builder().url(root + "items/read").post(body)).build(), slowClient)
        val credit = o.optJSONObject("Credit")?.let { c ->
            ReadCredit(
                // No credit when the amount left is missing.
                left = c.decimalOrNull("Left") ?: return@let null,
                currency = c.text("Currency"),
                lastCharge = c.decimalOrNull("LastCharge"),
            )
        }
        // A line keeps a null price when Price is missing, and Check defaults to false. A reply
        // without Items yields an empty list.
        return ItemsRead(
            items = o.optJSONArray("Items")?.objects()?.map {
                ReadLine(
                    name = it.text("Name"),
                    category = it.textOrNull("Category"),
                    price = it.decimalOrNull("Price"),
                    check = it.optBoolean("Check", false),
                )
            } ?: emptyList(),
            credit = credit,
        )
    }

    /**
     * The part name and path both come from kind.wire, so a wire value w posts w.webp to
     * online-shop/w. The bytes are always labelled image/webp.
     */
    override fun uploadPicture(kind: ShopPictureKind, webp: ByteArray): ShopPictureUrls {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", "${kind.wire}.webp", webp.toRequestBody(WEBP))
            .build()
        return send(auth(Request.Builder().url(root + "online-shop/${kind.wire}").post(body)).build(), slowClient).pictures()
    }

    /**
     * Deletes at the same path as the upload. Like the upload, it returns the resulting picture
     * URLs from the reply.
     */
    override fun removePicture(kind: ShopPictureKind): ShopPictureUrls =
        send(auth(Request.Builder().url(root + "online-shop/${kind.wire}").delete()).build()).pictures()

    override fun picture(url: String): ByteArray {
        // URLs are resolved against baseUrl, not root. When no absolute URL comes back, a 404 with
        // reason "Picture" is thrown without any request.
        val absolute = ShopPictureMath.absolute(baseUrl, url)
            ?: throw OnlineShopHttpException(404, "Picture", null)
        // This request does not pass through auth, so it carries no Accept or Authorization
        // header.
        client.newCall(Request.Builder().url(absolute).get().build()).execute().use { r ->
            if (!r.isSuccessful) {
                throw OnlineShopHttpException(r.code, null, null)
            }
            // A missing body yields an empty array instead of an error.
            return r.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * Both URLs pass through ShopPictureMath.absolute, so the same relative-to-absolute handling
     * applies here as in shopOf.
     */
    private fun JSONObject.pictures() = ShopPictureUrls(
        logoUrl = ShopPictureMath.absolute(baseUrl, textOrNull("LogoUrl")),
        shopPhotoUrl = ShopPictureMath.absolute(baseUrl, textOrNull("ShopPhotoUrl")),
    )

    /**
     * Kind is compared case-insensitively, and anything other than "Retail" maps to Fnb. Currency
     * defaults to "MYR", a blank screening State becomes "None", and missing detail fields become
     * empty strings.
     */
    private fun shopOf(o: JSONObject): OnlineShop = OnlineShop(
        storeId = o.text("StoreId"),
        kind = if (o.text("Kind").equals("Retail", true)) ShopKind.Retail else ShopKind.Fnb,
        listed = o.optBoolean("Listed", false),
        takingOrders = o.optBoolean("TakingOrders", false),
        status = ShopStatus.of(o.textOrNull("Status")),
        closesAt = o.textOrNull("ClosesAt"),
        nextOpening = o.textOrNull("NextOpening"),
        pausedUntil = o.textOrNull("PausedUntil"),
        hours = o.optJSONArray("Hours")?.objects()?.map { d ->
            DayHours(
                day = d.optInt("Day", 0),
                ranges = d.optJSONArray("Ranges")?.objects()?.map {
                    // A day without Ranges gets an empty list, and a day without Day reads as 0.
                    TimeRange(it.text("Opens"), it.text("Closes"))
                }.orEmpty(),
            )
        }.orEmpty(),
        closedDays = o.optJSONArray("ClosedDays")?.objects()?.map {
            // A closed day with no Note keeps null, mirroring how saveClosedDays sends it.
            ClosedDay(date = it.text("Date"), note = it.textOrNull("Note"))
        }.orEmpty(),
        online = o.optInt("Online", 0),
        total = o.optInt("Total", 0),
        soldOutToday = o.optInt("SoldOutToday", 0),
        pickup = o.optBoolean("Pickup", false),
        delivery = o.optBoolean("Delivery", false),
        maxKm = o.optInt("MaxKm", 0),
        prepMinutes = if (o.has("PrepMinutes") && !o.isNull("PrepMinutes")) o.optInt("PrepMinutes") else null,
        hasQr = o.optBoolean("HasQr", false),
        shareUrl = o.textOrNull("ShareUrl"),
        currency = o.textOrNull("Currency") ?: "MYR",
        deliveryBlockedBy = o.textOrNull("DeliveryBlockedBy"),
        logoUrl = ShopPictureMath.absolute(baseUrl, o.textOrNull("LogoUrl")),
        shopPhotoUrl = ShopPictureMath.absolute(baseUrl, o.textOrNull("ShopPhotoUrl")),
        shopfront = o.optJSONObject("Shopfront")?.let {
            // A reply without a Shopfront object falls back to Shopfront() with its own defaults.
            Shopfront(hasPhoto = it.optBoolean("HasPhoto"), at = it.textOrNull("At"))
        } ?: Shopfront(),
        screening = o.optJSONObject("Screening")?.let { s ->
            MerchantScreening(
                state = s.text("State").ifBlank { "None" },
                caseNo = s.textOrNull("CaseNo"),
                messageCode = s.textOrNull("MessageCode"),
                items = s.optJSONArray("Items")?.objects()?.map {
                    // Each flagged item needs ProductId and Name. A missing Items array gives an
                    // empty list.
                    ScreeningItem(productId = it.text("ProductId"), name = it.text("Name"))
                }.orEmpty(),
                canReply = s.optBoolean("CanReply"),
                note = s.textOrNull("Note"),
            )
        } ?: MerchantScreening(),
        deliveryWanted = if (o.has("DeliveryWanted") && !o.isNull("DeliveryWanted")) {
            // Checking has and isNull first lets an absent or null DeliveryWanted become null
            // instead of false. PrepMinutes is read the same way.
            o.optBoolean("DeliveryWanted")
        } else {
            null
        },
        selfDelivery = o.optBoolean("SelfDelivery", false),
        types = o.optJSONArray("Types")?.typeIds(),
        organizationName = o.textOrNull("OrganizationName"),
        shopName = o.textOrNull("ShopName"),
        details = ShopDetails(
            description = o.textOrNull("Description") ?: "",
            phone = o.textOrNull("Phone") ?: "",
            addressLine = o.textOrNull("AddressLine") ?: "",
            hoursNote = o.textOrNull("HoursNote") ?: "",
        ),
        detailsSaved = o.optBoolean("DetailsSaved", false),
    )

    /**
     * A missing Price becomes BigDecimal.ZERO here, unlike ReadLine, where it stays null.
     */
    private fun itemOf(o: JSONObject): MenuItem = MenuItem(
        productId = o.text("ProductId"),
        name = o.text("Name"),
        price = o.decimalOrNull("Price") ?: BigDecimal.ZERO,
        group = o.textOrNull("Group"),
        online = o.optBoolean("Online", false),
        soldOutToday = o.optBoolean("SoldOutToday", false),
        restricted = o.optBoolean("Restricted", false),
        imageUrl = o.textOrNull("ImageUrl"),
    )

    private fun String.enc() = java.net.URLEncoder.encode(this, "UTF-8")

    private fun get(path: String) = auth(Request.Builder().url(root + path).get()).build()

    private fun post(path: String, body: JSONObject): Request =
        auth(Request.Builder().url(root + path).post(body.toString().toRequestBody(JSON))).build()

    private fun put(path: String, body: JSONObject): Request =
        auth(Request.Builder().url(root + path).put(body.toString().toRequestBody(JSON))).build()

    /**
     * token() is called each time a request is built, so a token that changed between calls is
     * picked up on the next call.
     */
    private fun auth(builder: Request.Builder): Request.Builder =
        builder.header("Accept", "application/json")
            .header("Authorization", "Bearer ${token()}")

    private fun send(
        request: Request,
        http: OkHttpClient = client,
    ): JSONObject =
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The body is read to a string before the status check, so error replies can still be
            // inspected after the response is closed by use.
            if (!response.isSuccessful) {
                // An error body is not always JSON, so it is parsed leniently.
                val err = runCatching { JSONObject(raw) }.getOrNull()
                // The reason comes from Reason, then reason. The message comes from Message, then
                // title, then detail. Non-string entries in Fields are dropped.
                throw OnlineShopHttpException(
                    status = response.code,
                    reason = err?.textOrNull("Reason") ?: err?.textOrNull("reason"),
                    serverMessage = err?.textOrNull("Message") ?: err?.textOrNull("title")
                        ?: err?.textOrNull("detail"),
                    fields = err?.optJSONArray("Fields")
                        ?.let { a -> (0 until a.length()).mapNotNull { a.opt(it) as? String } }
                        .orEmpty(),
                )
            }
            // A blank success body, as some delete or resume replies may have, becomes an empty
            // object. A non-JSON success body throws JSONException.
            if (raw.isBlank()) JSONObject() else JSONObject(raw)
        }
}
