/*
 * Implements the lite signup flow as blocking HTTP calls, turning each step (config, OTP or Google
 * sign-in, shop creation, menu reads and saves, photo uploads, credit, go-live, finish) into a
 * JSON or multipart request under one URL prefix. Every request is built by get, post or a direct
 * Request.Builder, passes through auth for the device and optional bearer headers, and is executed
 * by send, which returns the parsed body or throws SignUpHttpException. Later steps take the token
 * returned by createShop, while country takes the signup proof as its bearer token. Slow calls
 * (menu reads, dish and shop pictures) derive a client with longer timeouts from the shared one,
 * and read also decodes credit failures.
 */
package com.garnevel.core.litesignup

import com.garnevel.core.liteonline.decimalOrNull
import com.garnevel.core.liteonline.objects
import com.garnevel.core.liteonline.text
import com.garnevel.core.liteonline.textOrNull
import com.garnevel.core.liteonline.DayHours
import com.garnevel.core.liteonline.ScreeningPhoto
import com.garnevel.core.liteonline.ShopPictureKind
import com.garnevel.core.liteonline.ShopPictureUrls
import com.garnevel.core.liteonline.payments.QrCheck
import com.garnevel.core.signupkit.ChannelOption
import com.garnevel.core.signupkit.OtpChannel

import java.math.BigDecimal

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lite signup against the `/api/public/lite-signup` API. Blocking OkHttp; error responses are
 * decoded into [SignUpHttpException].
 */
class HttpLiteSignUpApi(
    /** Site origin; trailing slashes are trimmed. */
    baseUrl: String,
    private val deviceId: () -> String,
    private val client: OkHttpClient = defaultClient(),
) : LiteSignUpApi {
    private val root = baseUrl.trimEnd('/') + "/api/public/lite-signup/"

    /**
     * Each config field falls back to the SignUpConfig() constructor defaults when the gateway
     * omits it or sends an unusable value.
     */
    override fun config(country: String): SignUpConfig {
        val o = send(get("config?country=$country"))
        // Unknown channel strings are dropped by mapNotNull, so this can be an empty list as well
        // as null.
        val channels = o.optJSONArray("OtpChannels")
            ?.strings()?.mapNotNull(OtpChannel::of)
        // Channel options (plus per-country lists) from the gateway; the available ones become
        // the OTP channels, falling back to OtpChannels and then the defaults.
        val channelOptions = o.optJSONArray("Channels").channelOptions()
        // Country keys are uppercased, and any country whose list is missing, empty or has only
        // unknown channels is left out of the map.
        val perCountry = o.optJSONObject("ChannelsByCountry")?.let { byCountry ->
            byCountry.keys().asSequence().mapNotNull { country ->
                byCountry.optJSONArray(country).channelOptions()
                    ?.let { country.uppercase() to it }
            }.toMap()
        } ?: emptyMap()
        // Suppose Channels has two known entries and only one has Status Available; then
        // otpChannels holds just that one. If every entry is coming soon, this is null and
        // OtpChannels is used instead.
        val gatewayChannels = channelOptions
            ?.filterNot(ChannelOption::comingSoon)
            ?.map(ChannelOption::channel)
            ?.takeIf(List<OtpChannel>::isNotEmpty)
        // Built once only to read its default values.
        val defaults = SignUpConfig()
        // MaxChoiceGroups of zero or below is treated as absent, and RetailTypes entries are
        // matched to RetailType wires ignoring case, unmatched ones being dropped.
        return SignUpConfig(
            otpChannels = gatewayChannels
                ?: channels?.takeIf(List<OtpChannel>::isNotEmpty)
                ?: defaults.otpChannels,
            channels = channelOptions,
            channelsByCountry = perCountry,
            mockMessages = o.optBoolean("MockMessages", false),
            emailLive = o.optBoolean("EmailLive", false),
            pinMin = o.optInt("PinMin", defaults.pinMin),
            pinMax = o.optInt("PinMax", defaults.pinMax),
            maxTables = o.optInt("MaxTables", defaults.maxTables),
            maxChoiceGroups = o.optInt("MaxChoiceGroups", defaults.maxChoiceGroups)
                .takeIf { it > 0 } ?: defaults.maxChoiceGroups,
            retailTypes = o.optJSONArray("RetailTypes")?.strings()
                ?.mapNotNull { wire -> RetailType.entries.firstOrNull { it.wire.equals(wire, true) } }
                ?.takeIf { it.isNotEmpty() } ?: defaults.retailTypes,
            google = o.optBoolean("Google", false),
            eula = com.garnevel.core.eula.EulaRules.info(o),
        )
    }

    /** Backend channel objects → selectable options (unknown wires dropped); null if absent/empty. */
    private fun JSONArray?.channelOptions(): List<ChannelOption>? =
        this?.objects()?.mapNotNull { obj ->
            val channel = OtpChannel.of(obj.optString("Channel")) ?: return@mapNotNull null
            // optString returns an empty string for a missing Status, so only a case-insensitive
            // "Available" counts as live; anything else is marked coming soon.
            ChannelOption(channel, comingSoon = !obj.optString("Status").equals("Available", true))
        }?.takeIf { it.isNotEmpty() }

    /**
     * Whichever of phone or email is absent is sent as an explicit JSON null rather than being
     * left out of the body.
     */
    override fun startOtp(phone: String?, email: String?, channel: OtpChannel, country: String, language: String): OtpChallenge {
        val o = send(post("auth/otp/start", JSONObject()
            .put("Phone", phone ?: JSONObject.NULL)
            .put("Email", email ?: JSONObject.NULL)
            .put("Channel", channel.wire)
            .put("Country", country)
            .put("Language", language)))
        // A missing ResendAfterSec falls back to 60 seconds.
        return OtpChallenge(o.text("ChallengeId"), o.optInt("ResendAfterSec", 60))
    }

    /**
     * The challenge id comes from startOtp; the returned proof is what createShop and country
     * later need.
     */
    override fun verifyOtp(challengeId: String, code: String): OtpProof {
        val o = send(post("auth/otp/verify", JSONObject().put("ChallengeId", challengeId).put("Code", code)))
        return OtpProof(
            signUpProof = o.text("SignUpProof"),
            phone = o.textOrNull("Phone"),
            email = o.textOrNull("Email"),
            existingShops = o.optJSONArray("ExistingShops")?.objects()?.map {
                // Lists shops already tied to the verified phone or email; a missing array yields
                // an empty list.
                ExistingShop(accountNo = it.text("AccountNo"), name = it.text("Name"))
            } ?: emptyList(),
        )
    }

    /**
     * Reads the same response shape as verifyOtp, through proofOf.
     */
    override fun googleSignIn(idToken: String): OtpProof =
        proofOf(send(post("auth/google", JSONObject().put("IdToken", idToken))))

    /**
     * Shared decoder for a sign-in response; ExistingShops defaults to an empty list.
     */
    private fun proofOf(o: JSONObject): OtpProof =
        OtpProof(
            signUpProof = o.text("SignUpProof"),
            phone = o.textOrNull("Phone"),
            email = o.textOrNull("Email"),
            existingShops = o.optJSONArray("ExistingShops")?.objects()?.map {
                // Each existing shop needs both AccountNo and Name read through text.
                ExistingShop(accountNo = it.text("AccountNo"), name = it.text("Name"))
            } ?: emptyList(),
        )

    override fun shopTypeSuggestions(kind: LiteKind, retailType: RetailType?, country: String): List<String> {
        // The retailType query parameter is appended only when a retail type is given.
        val o = send(get("shops/type-suggestions?kind=${kind.wire}&country=$country${retailType?.let { "&retailType=${it.wire}" } ?: ""}"))
        return o.optJSONArray("Suggestions")?.strings() ?: emptyList()
    }

    /**
     * The caller-supplied idempotency key is sent as a header so a repeated submission carries the
     * same key.
     */
    override fun createShop(request: CreateShopRequest, idempotencyKey: String): CreatedShop {
        // Optional address, tax and table fields are written as JSON null when absent, so the keys
        // are always present.
        val body = JSONObject()
            .put("SignUpProof", request.signUpProof)
            .put("Kind", request.kind.wire)
            .put("ShopName", request.shopName)
            .put("Country", request.country)
            .put("Language", request.language)
            .put("Latitude", request.latitude)
            .put("Longitude", request.longitude)
            .put("AddressLine", request.addressLine)
            .put("City", request.city ?: JSONObject.NULL)
            .put("State", request.state ?: JSONObject.NULL)
            .put("Postcode", request.postcode ?: JSONObject.NULL)
            .put("TaxRegistered", request.taxRegistered)
            .put("TaxNo", request.taxNo ?: JSONObject.NULL)
            .put("Tables", request.tables ?: JSONObject.NULL)
            .put("OwnerName", request.ownerName)
            .put("Pin", request.pin)
        // Retail wizard types map to the RetailType wire (groceries first means Grocery, else
        // Other); otherwise the request's own RetailType is sent.
        val wizard = request.shopTypes
        // For a Retail shop with wizard types ["groceries", "bakery"] this picks Grocery;
        // ["bakery", "groceries"] or an empty list picks Other. Any other kind, or no wizard list,
        // sends the request's own retailType.
        val retailType = if (request.kind == LiteKind.Retail && wizard != null)
            (if (wizard.firstOrNull() == "groceries") RetailType.Grocery else RetailType.Other)
        else request.retailType
        // RetailType is omitted entirely when neither source provides one.
        if (retailType != null) body.put("RetailType", retailType.wire)
        // ShopTypes is sent for any kind whenever the wizard list is non-null.
        if (wizard != null) body.put("ShopTypes", JSONArray(wizard))
        body.put("App", request.app)
        // EulaVersion is omitted when null.
        request.eulaVersion?.let { body.put("EulaVersion", it) }
        // The header is added to the already built request, keeping the device and auth headers
        // set by post.
        val o = send(post("shops", body).newBuilder().header("Idempotency-Key", idempotencyKey).build())
        return CreatedShop(
            accountNo = o.text("AccountNo"),
            storeId = o.text("StoreId"),
            posDeviceId = o.text("PosDeviceId"),
            signUpToken = o.text("SignUpToken"),
        )
    }

    /**
     * Uses the shop token from createShop; decoding of the groups is done by StarterJson.
     */
    override fun starter(token: String): List<StarterGroup> =
        StarterJson.groups(send(get("shops/starter", token)))

    override fun readMenu(token: String, photo: ByteArray, contentType: String): MenuRead {
        // Any content type ending in "png" gives a .png file name; everything else, for example
        // "image/webp", is named menu.jpg while keeping the caller's content type.
        val ext = if (contentType.endsWith("png")) "png" else "jpg"
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", "menu.$ext", photo.toRequestBody(contentType.toMediaType()))
            .build()
        // Menu photos and item files share the same long-timeout read path.
        return read("shops/menu/read", form, token)
    }

    override fun readItems(token: String, file: ByteArray, fileName: String, contentType: String): MenuRead {
        // A blank file name is replaced with "items".
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName.ifBlank { "items" }, file.toRequestBody(contentType.toMediaType()))
            .build()
        return read("shops/items/read", form, token)
    }

    /**
     * Shared read call: long timeouts and a 402 NoCredit decoded into [NoCreditException].
     */
    private fun read(path: String, form: MultipartBody, token: String): MenuRead {
        // Copies the shared client's settings but allows 120 seconds for reading and writing,
        // since these calls wait on the gateway's menu reading.
        val readClient = client.newBuilder()
            .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        val response = try {
            send(auth(Request.Builder().url(root + path).post(form), token).build(), readClient)
        } catch (e: SignUpHttpException) {
            // Either a 402 status or a NoCredit reason, compared ignoring case, is turned into
            // NoCreditException; its amounts are null when the error body was not JSON.
            if (e.status == 402 || e.reason.equals("NoCredit", true)) {
                throw NoCreditException(
                    left = e.payload?.decimalOrNull("Left"),
                    currency = e.payload?.textOrNull("Currency"),
                    scanPrice = e.payload?.decimalOrNull("ScanPrice"),
                )
            }
            // Every other gateway error is rethrown unchanged.
            throw e
        }
        return parseRead(response)
    }

    /** Parses a read response envelope. */
    internal fun parseRead(o: JSONObject): MenuRead {
        // Items are built first and those with blank names are then filtered out; a missing Items
        // array gives an empty list.
        val items = o.optJSONArray("Items")?.objects()?.map { item ->
            ReadItem(
                name = item.text("Name"),
                category = item.textOrNull("Category"),
                price = item.decimalOrNull("Price"),
                check = item.optBoolean("Check", false),
                // Explicit Restricted or Listed=false marks the item; an absent Listed counts as listed.
                restricted = item.optBoolean("Restricted", false) ||
                    (item.has("Listed") && !item.optBoolean("Listed", true)),
                barcode = item.textOrNull("Barcode"),
                sizes = SharedGroupJson.parseSizes(item.optJSONArray("Sizes")),
                choices = if (item.has("Choices"))
                    StarterJson.item(item, "").choices else emptyList(),
                groupKeys = item.optJSONArray("GroupKeys")?.strings() ?: emptyList(),
            )
        }.orEmpty().filter { it.name.isNotBlank() }
        // Credit is dropped (null) when Left is missing, while a missing Currency becomes an empty
        // string.
        val credit = o.optJSONObject("Credit")?.let {
            CreditInfo(
                left = it.decimalOrNull("Left") ?: return@let null,
                currency = it.textOrNull("Currency").orEmpty(),
                lastCharge = it.decimalOrNull("LastCharge"),
            )
        }
        // The counter makes each generated group key distinct within one parse, for example
        // "read-1-…" then "read-2-…", with the nano time separating keys across calls.
        var k = 0
        val groups = SharedGroupJson.parseRead(o.optJSONArray("Groups")) {
            "read-${++k}-${System.nanoTime()}"
        }
        // Parts below 1, or missing, are reported as 1.
        return MenuRead(
            items = items, credit = credit, groups = groups,
            parts = o.optInt("Parts", 1).coerceAtLeast(1),
        )
    }

    /**
     * Missing Left or ScanPrice read as zero, and a missing TopUpPresets array gives no presets.
     */
    override fun credit(token: String): CreditOffer {
        val o = send(get("shops/credit", token))
        return CreditOffer(
            left = o.decimalOrNull("Left") ?: BigDecimal.ZERO,
            currency = o.textOrNull("Currency").orEmpty(),
            scanPrice = o.decimalOrNull("ScanPrice") ?: BigDecimal.ZERO,
            // JSONArray stores decimals as Double; parse via the text form to stay exact.
            presets = o.optJSONArray("TopUpPresets")?.let { arr ->
                (0 until arr.length()).mapNotNull { runCatching { BigDecimal(arr.get(it).toString()) }.getOrNull() }
            } ?: emptyList(),
            minimum = o.decimalOrNull("TopUpMinimum"),
        )
    }

    override fun topUpLink(token: String, amount: BigDecimal): String {
        // The amount is sent as a JSON number converted to Double.
        val o = send(post("shops/credit/top-up-link", JSONObject().put("Amount", amount.toDouble()), token))
        // A successful response without a Url is reported as a SignUpHttpException with status 200
        // and reason NoUrl, so callers handle it like other gateway errors.
        return o.textOrNull("Url") ?: throw SignUpHttpException(200, "NoUrl", null)
    }

    override fun country(proof: String, latitude: Double, longitude: Double): PinCountry {
        // The signup proof is sent as the bearer token for this lookup.
        val o = send(get("country?lat=$latitude&lng=$longitude", proof))
        return PinCountry(
            country = o.textOrNull("Country")?.uppercase()?.takeIf { it == "MY" || it == "TH" },
            currency = o.textOrNull("Currency"),
            taxName = o.textOrNull("TaxName"),
            timeZone = o.textOrNull("TimeZone"),
            border = o.optBoolean("Border", false),
        )
    }

    /**
     * Saves without shared groups or group memberships.
     */
    override fun saveMenu(token: String, items: List<DraftItem>, onKhaiDelivery: Boolean): SavedMenu =
        saveMenu(token, items, onKhaiDelivery, emptyList(), emptyMap())

    override fun saveMenu(
        token: String,
        items: List<DraftItem>,
        onKhaiDelivery: Boolean,
        sharedGroups: List<com.garnevel.core.litechoices.SharedGroup>,
        groupKeys: Map<String, List<String>>,
    ): SavedMenu {
        val arr = JSONArray()
        for (it in items) {
            // An item is offered for delivery only if both the menu-wide flag and the item's own
            // flag are true; a null price is sent as JSON null.
            val itemObj = JSONObject()
                .put("Name", it.name.trim())
                .put("Category", it.category.trim())
                .put("Price", it.price?.toDouble() ?: JSONObject.NULL)
                .put("OnKhaiDelivery", onKhaiDelivery && it.onKhaiDelivery)
                .put("Choices", choicesJson(it.choices))
            // Barcode is only written when present.
            it.barcode?.let { code -> itemObj.put("Barcode", code) }
            // Description is trimmed, dropped when empty and cut to its first 500 characters.
            it.description?.trim()?.takeIf { d -> d.isNotEmpty() }?.let { d -> itemObj.put("Description", d.take(500)) }
            // Only photo-sourced drafts carry the Check flag.
            if (it.check && it.source == DraftSource.Photo) itemObj.put("Check", true)
            // Shared-group memberships ride per item.
            groupKeys[it.key]?.takeIf(List<String>::isNotEmpty)?.let { keys ->
                itemObj.put("GroupKeys", JSONArray(keys))
            }
            arr.put(itemObj)
        }
        // This local name shadows the URL prefix field only inside this method; post still builds
        // its URL from the field.
        val root = JSONObject().put("Items", arr)
        // Shared groups ride the same call as the items.
        if (sharedGroups.isNotEmpty()) {
            // The SharedGroups key is left out when there are no shared groups.
            root.put("SharedGroups", JSONArray().also { a ->
                for (g in sharedGroups) a.put(SharedGroupJson.saveJson(g))
            })
        }
        val o = send(post("shops/menu", root, token))
        // Listed defaults to true for each saved item when the gateway omits it.
        val saved = o.optJSONArray("Items")?.objects()?.map {
            SavedItem(it.text("ProductId"), it.text("Name"), it.optBoolean("Listed", true))
        }.orEmpty()
        // Created falls back to the number of saved items returned.
        return SavedMenu(
            created = o.optInt("Created", saved.size),
            items = saved,
        )
    }

    override fun uploadShopfront(token: String, photo: ByteArray) {
        // The content type comes from ScreeningPhoto.requireType and also picks the file name:
        // image/png gives shopfront.png, anything else shopfront.jpg.
        val contentType = ScreeningPhoto.requireType(photo)
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "photo",
                if (contentType == "image/png") "shopfront.png" else "shopfront.jpg",
                photo.toRequestBody(contentType.toMediaType()),
            )
            .build()
        // Sent on the shared client, so the default timeouts apply here.
        val o = send(auth(Request.Builder().url(root + "shops/shopfront").post(form), token).build())
        // A missing or false Saved raises IllegalStateException even though the HTTP call
        // succeeded.
        check(o.optBoolean("Saved")) { "Check failed." }
    }

    override fun uploadDishPhoto(token: String, productId: String, jpeg: ByteArray): String {
        // The bytes are always labelled image/jpeg and named dish.jpg.
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", "dish.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        // Uploads get longer write/read timeouts.
        val dishClient = client.newBuilder()
            .writeTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        // URLEncoder form-encodes, so characters such as '/' are escaped, and a space becomes '+'.
        val encoded = java.net.URLEncoder.encode(productId, "UTF-8") // product ids go into the path
        val o = send(
            auth(Request.Builder().url(root + "shops/menu/$encoded/photo").post(form), token).build(),
            dishClient,
        )
        // Returns the stored image's URL, which must be present in the response.
        return o.text("ImageUrl")
    }

    override fun uploadShopPicture(token: String, kind: ShopPictureKind, webp: ByteArray): ShopPictureUrls {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", "${kind.wire}.webp", webp.toRequestBody("image/webp".toMediaType()))
            .build()
        // Same longer write/read timeouts as uploadDishPhoto.
        val pictureClient = client.newBuilder()
            .writeTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()
        // The picture kind's wire value selects both the endpoint and the uploaded file name.
        val path = "shops/${kind.wire}"
        val o = send(
            auth(Request.Builder().url(root + path).post(form), token).build(), pictureClient,
        )
        // Either URL may be null, depending on which one the gateway returns for this kind.
        return ShopPictureUrls(logoUrl = o.textOrNull("LogoUrl"), shopPhotoUrl = o.textOrNull("ShopPhotoUrl"))
    }

    override fun goLive(token: String, request: GoLiveRequest): GoLiveResult {
        // Prep time and payment QR text are always sent, as JSON null when absent.
        val body = JSONObject()
            .put("PrepMinutes", request.prepMinutes ?: JSONObject.NULL)
            .put("Pickup", request.pickup)
            .put("Delivery", request.delivery)
            .put("MaxKm", request.maxKm)
            .put("PaymentQrText", request.paymentQrText ?: JSONObject.NULL)
        // Hours and CashAtPickup are omitted when null.
        request.hours?.let { body.put("Hours", hoursJson(it)) }
        request.cashAtPickup?.let { body.put("CashAtPickup", it) }
        // Delivery charges and payments ride the same call; empty changes are left out.
        request.deliveryCharges?.takeIf { !it.isEmpty }?.let {
            body.put("DeliveryCharges", com.garnevel.core.liteonline.delivery.DeliveryJson.signUpJson(it))
        }
        request.payments?.takeIf { !it.isEmpty }?.let {
            body.put("Payments", com.garnevel.core.liteonline.payments.PaymentsJson.changeJson(it))
        }
        // Sent with the shop token, together with the optional delivery-charge and payment
        // sections added above.
        val o = send(post("shops/go-live", body, token))
        // A missing Listed reads as false and a missing Products count as 0.
        return GoLiveResult(
            listed = o.optBoolean("Listed", false),
            products = o.optInt("Products", 0),
            slug = o.textOrNull("Slug"),
            shareUrl = o.textOrNull("ShareUrl"),
        )
    }

    override fun checkQr(token: String, text: String): QrCheck {
        val o = send(post(
            "shops/qr-check",
            JSONObject().put("PaymentQrText", text),
            token,
        ))
        // Both QR checks share the same response decoder.
        return com.garnevel.core.liteonline.payments.PaymentsJson.parseCheck(o)
    }

    override fun checkQrPhoto(token: String, image: ByteArray, contentType: String): QrCheck {
        // The image is the raw request body, not a multipart form, labelled with the caller's
        // content type.
        val o = send(auth(
            Request.Builder()
                .url(root + "shops/qr-check/photo")
                .post(image.toRequestBody(contentType.toMediaType())),
            token,
        ).build())
        return com.garnevel.core.liteonline.payments.PaymentsJson.parseCheck(o)
    }

    override fun finish(token: String): FinishResult {
        // Posts an empty JSON object; SetupCode must be present, while ProvisionUrl may be null.
        val o = send(post("shops/finish", JSONObject(), token))
        return FinishResult(setupCode = o.text("SetupCode"), provisionUrl = o.textOrNull("ProvisionUrl"))
    }

    // ---- wire shapes ----

    /** [DayHours] → the gateway's `Hours` array. */
    private fun hoursJson(week: List<DayHours>): JSONArray = JSONArray().apply {
        // Days are written in list order, each with its opening ranges nested under Ranges.
        for (day in week) {
            put(JSONObject()
                .put("Day", day.day)
                .put("Ranges", JSONArray().apply {
                    // A day with no ranges is still written, with an empty Ranges array.
                    for (range in day.ranges) {
                        put(JSONObject().put("Opens", range.opens).put("Closes", range.closes))
                    }
                }))
        }
    }

    /** Complete groups only; options with blank names are skipped. */
    private fun choicesJson(groups: List<ChoiceGroup>): JSONArray =
        JSONArray().apply {
            // Groups that are not complete are skipped, and names are trimmed.
            for (group in groups.filter { it.isComplete }) put(JSONObject()
                .put("Name", group.name.trim())
                .put("Kind", group.kind.wire)
                .put("Required", group.required)
                .put("Options", JSONArray().apply {
                    // Option prices go out as Double values.
                    for (option in group.options.filter { it.name.isNotBlank() }) put(JSONObject()
                        .put("Name", option.name.trim())
                        .put("Price", option.price.toDouble()))
                }))
        }

    // ---- transport ----

    private fun get(path: String, token: String? = null) =
        auth(Request.Builder().url(root + path).get(), token).build()

    /**
     * Serializes the body as UTF-8 JSON, then adds the shared headers through auth.
     */
    private fun post(path: String, body: JSONObject, token: String? = null) =
        auth(
            Request.Builder().url(root + path)
                .post(body.toString().toRequestBody(JSON)),
            token,
        ).build()

    /**
     * deviceId is called on every request, so a changed device id is used from the next request
     * on.
     */
    private fun auth(builder: Request.Builder, token: String?): Request.Builder {
        builder.header("X-Lite-Device", deviceId()).header("Accept", "application/json")
        // Only requests given a token carry an Authorization header.
        if (token != null) builder.header("Authorization", "Bearer $token")
        return builder
    }

    /** [client] overrides the default timeouts for long-running calls (menu reads, uploads). */
    private fun send(request: Request, client: OkHttpClient = this.client): JSONObject {
        // use closes the response even when an exception is thrown inside.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Any status outside 200..299 becomes a SignUpHttpException.
            if (!response.isSuccessful) {
                // A non-JSON error body leaves payload, reason and message null while the status
                // is still reported.
                val payload = runCatching { JSONObject(text) }.getOrNull()
                // Reason is read as "Reason" or "reason", and the message as Message, then title,
                // then detail.
                throw SignUpHttpException(
                    status = response.code,
                    reason = payload?.textOrNull("Reason") ?: payload?.textOrNull("reason"),
                    serverMessage = payload?.textOrNull("Message")
                        ?: payload?.textOrNull("title")
                        ?: payload?.textOrNull("detail"),
                    payload = payload,
                )
            }
            // A blank success body reads as an empty object.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    companion object {
        /**
         * Media type for every JSON request body built by post.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // Default timeouts; slow calls override them per call.
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }
}
