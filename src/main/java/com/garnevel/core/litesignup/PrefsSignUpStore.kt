/*
 * Persists the state of a multi-step sign-up flow as a single JSON object and keeps a random
 * per-install id beside it in the same private preferences file. save runs a snapshot through
 * encode and hands the result to a DraftSnapshotStore; load takes the stored object back through
 * decode. Encode and decode must agree on every key, including the short letter keys inside nested
 * objects. Decode fills any missing key or unknown enum name with a default, so data written
 * before a field existed still loads. The draft, scan and review item lists share one codec,
 * encodeItems and decodeItems.
 */
package com.garnevel.core.litesignup

import com.garnevel.core.liteonline.objects
import com.garnevel.core.liteonline.text
import com.garnevel.core.liteonline.textOrNull
import android.content.Context

import com.garnevel.core.liteonline.DayHours
import com.garnevel.core.liteonline.ShopPictureKind
import com.garnevel.core.liteonline.TimeRange
import com.garnevel.core.signupkit.ContactMode
import com.garnevel.core.signupkit.DraftSnapshotStore

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * SharedPreferences-backed [SignUpStore]: the whole snapshot is one JSON blob
 * under a single key, the stable device id under another.
 *
 * [deviceId] is minted once per install (then pinned in prefs), so it survives
 * process death.
 */
class PrefsSignUpStore(context: Context) : SignUpStore {

    /**
     * The preference file name and both keys locate data already on disk; renaming any of them
     * leaves earlier snapshots or the device id unreachable.
     */
    private companion object {
        const val PREFS = "garnevel.litesignup"
        const val KEY_STATE = "state"
        const val KEY_DEVICE = "device"
    }

    /**
     * Taking the application context means the store does not keep a reference to whatever
     * shorter-lived context was passed in.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The snapshot goes to the same prefs file as the device id, but under KEY_STATE.
     */
    private val draft = DraftSnapshotStore(prefs, KEY_STATE)

    /**
     * The first call finds no stored value, creates a random UUID and stores it; later calls read
     * that stored value back, so the id stays the same until the app data is cleared.
     */
    override fun deviceId(): String =
        prefs.getString(KEY_DEVICE, null) ?: UUID.randomUUID().toString().also {
            // commit writes synchronously, so the id is on disk before this call returns it, not
            // queued like apply.
            prefs.edit().putString(KEY_DEVICE, it).commit()
        }

    // An unreadable stored snapshot counts as no snapshot.
    override fun load(): SignUpSnapshot? =
        draft.load()?.let { obj -> runCatching { decode(obj) }.getOrNull() }

    /**
     * Each save replaces the whole stored object; nothing is merged with the previous snapshot.
     */
    override fun save(snapshot: SignUpSnapshot) {
        draft.save(encode(snapshot))
    }

    override fun clear() {
        draft.clear()
    }

    /**
     * Enums are stored by constant name, and putOpt leaves out null values, so a missing key means
     * null; decode reads these back with textOrNull or a has check. Renaming an enum constant
     * makes old data fall back to that field's default.
     */
    private fun encode(s: SignUpSnapshot): JSONObject = JSONObject()
        .put("step", s.step.name)
        .put("history", JSONArray(s.history.map { it.name }))
        .put("menuPhotos", JSONArray().apply {
            // Each menu photo becomes an object under short keys: k key, p path, s status name, f
            // found, parts.
            s.menuPhotos.forEach { p ->
                put(JSONObject().put("k", p.key).put("p", p.path).put("s", p.status.name).put("f", p.found).put("parts", p.parts))
            }
        })
        .put("sharedGroups", SharedGroupJson.encode(s.sharedGroups))
        .put("listFiles", JSONArray().apply {
            // The byte size goes under "b" as a number, and decode reads it with optLong, so large
            // files keep their full size.
            s.listFiles.forEach { f ->
                put(JSONObject().put("k", f.key).put("n", f.name).put("p", f.path)
                    .put("c", f.contentType).put("b", f.bytes).put("s", f.status.name).put("f", f.found))
            }
        })
        .put("typedPhone", s.typedPhone)
        .put("typedEmail", s.typedEmail)
        .put("contactMode", s.contactMode.name)
        .putOpt("country", s.country)
        .putOpt("dialCountry", s.dialCountry)
        .put("countryConfirmed", s.countryConfirmed)
        .putOpt("contactPhone", s.contactPhone)
        .putOpt("contactEmail", s.contactEmail)
        .putOpt("signUpProof", s.signUpProof)
        .put("existingShops", JSONArray().apply {
            // Only the account number and name of each existing shop are kept.
            s.existingShops.forEach { put(JSONObject().put("a", it.accountNo).put("n", it.name)) }
        })
        .put("shopName", s.shopName)
        .putOpt("latitude", s.latitude)
        .putOpt("longitude", s.longitude)
        .put("addressLine", s.addressLine)
        .putOpt("city", s.city)
        .putOpt("state", s.state)
        .putOpt("postcode", s.postcode)
        .put("taxRegistered", s.taxRegistered)
        .put("taxNo", s.taxNo)
        .put("tables", s.tables)
        .put("ownerName", s.ownerName)
        .putOpt("idempotencyKey", s.idempotencyKey)
        .putOpt("accountNo", s.accountNo)
        .putOpt("posDeviceId", s.posDeviceId)
        .putOpt("signUpToken", s.signUpToken)
        .put("draft", encodeItems(s.draft))
        .put("scan", encodeItems(s.scan))
        .put("review", encodeItems(s.review))
        .put("savedCount", s.savedCount)
        .putOpt("listedCount", s.listedCount)
        .put("prepMinutes", s.prepMinutes)
        .put("paymentQrText", s.paymentQrText)
        .putOpt("retailType", s.retailType?.name)
        .putOpt("shopTypes", s.shopTypes?.let { JSONArray(it) })
        .putOpt("eulaVersion", s.eulaVersion)
        .put("photos", JSONArray().apply {
            // The attempt count under "a" is stored so that the retry count for an upload carries
            // over into the next load.
            s.photoUploads.forEach {
                put(JSONObject().put("id", it.productId).put("n", it.name).put("p", it.path).put("s", it.status.name).put("a", it.attempts))
            }
        })
        .putOpt("kind", s.kind?.wire)
        .also { o ->
            s.hours?.let { hrs ->
                o.put("hours", JSONArray().apply {
                    // The hours key is written only when hours is non-null, so null and an empty
                    // list stay distinct: a missing key decodes to null, and [] decodes to an
                    // empty list.
                    hrs.forEach { d ->
                        put(JSONObject().put("d", d.day).put("r", JSONArray().apply {
                            // Opening and closing times are stored as the text values they already
                            // hold, with no parsing.
                            d.ranges.forEach { r -> put(JSONObject().put("o", r.opens).put("c", r.closes)) }
                        }))
                    }
                })
            }
        }
        .put("pickup", s.pickup).put("delivery", s.delivery).put("cash", s.cashAtPickup)
        .putOpt("payments", s.payments).putOpt("deliveryCharges", s.deliveryCharges)
        .put("live", s.live).putOpt("liveSlug", s.liveSlug).putOpt("liveShareUrl", s.liveShareUrl)
        .put("savedNames", JSONArray().apply { s.savedNames.forEach { put(it) } })
        .put("savedDrinks", JSONArray().apply { s.savedDrinks.forEach { put(it) } })
        .put("pickupSet", s.pickupSet).put("hoursSet", s.hoursSet)
        .put("logoChoice", s.logoChoice.name).putOpt("logoSource", s.logoSource)
        .put("logoBg", s.logoBackground)
        .put("pictures", JSONArray().apply {
            // Here "k" holds the ShopPictureKind name, not an identifier key as in the other
            // nested objects.
            s.pictureUploads.forEach {
                put(JSONObject().put("k", it.kind.name).put("p", it.path).put("s", it.status.name).put("a", it.attempts))
            }
        })
        .put("shopfrontSaved", s.shopfrontSaved)

    /**
     * Each field has its own fallback: a missing "tables" gives 8, a missing "prepMinutes" gives
     * 15, and pickup, delivery and cash default to true. A stored step of an unknown name becomes
     * Welcome, while unknown names in history are dropped by mapNotNull. A latitude that is
     * present but not numeric makes getDouble throw, which fails the whole decode so that load
     * returns null.
     */
    private fun decode(j: JSONObject): SignUpSnapshot = SignUpSnapshot(
        step = runCatching { SignUpStep.valueOf(j.getString("step")) }.getOrDefault(SignUpStep.Welcome),
        history = j.optJSONArray("history")?.let { a ->
            (0 until a.length()).mapNotNull { runCatching { SignUpStep.valueOf(a.getString(it)) }.getOrNull() }
        } ?: emptyList(),
        menuPhotos = j.optJSONArray("menuPhotos")?.objects()?.map { o ->
            MenuPhoto(
                key = o.text("k"), path = o.text("p"),
                status = runCatching { ReadStatus.valueOf(o.text("s")) }.getOrDefault(ReadStatus.Waiting),
                found = o.optInt("f"), parts = o.optInt("parts"),
            )
        } ?: emptyList(),
        sharedGroups = SharedGroupJson.decode(j.optJSONArray("sharedGroups")),
        listFiles = j.optJSONArray("listFiles")?.objects()?.map { o ->
            ListFile(
                key = o.text("k"), name = o.text("n"), path = o.text("p"), contentType = o.text("c"),
                bytes = o.optLong("b"), status = runCatching { ReadStatus.valueOf(o.text("s")) }.getOrDefault(ReadStatus.Waiting),
                found = o.optInt("f"),
            )
        } ?: emptyList(),
        typedPhone = j.optString("typedPhone"),
        typedEmail = j.optString("typedEmail"),
        contactMode = runCatching { ContactMode.valueOf(j.optString("contactMode")) }.getOrDefault(ContactMode.Email),
        country = j.textOrNull("country"),
        dialCountry = j.textOrNull("dialCountry"),
        countryConfirmed = j.optBoolean("countryConfirmed", false),
        contactPhone = j.textOrNull("contactPhone"),
        contactEmail = j.textOrNull("contactEmail"),
        signUpProof = j.textOrNull("signUpProof"),
        existingShops = j.optJSONArray("existingShops")?.objects()?.map { o ->
            ExistingShop(accountNo = o.text("a"), name = o.text("n"))
        } ?: emptyList(),
        shopName = j.text("shopName"),
        latitude = if (j.has("latitude")) j.getDouble("latitude") else null,
        longitude = if (j.has("longitude")) j.getDouble("longitude") else null,
        addressLine = j.text("addressLine"),
        city = j.textOrNull("city"),
        state = j.textOrNull("state"),
        postcode = j.textOrNull("postcode"),
        taxRegistered = j.optBoolean("taxRegistered", false),
        taxNo = j.text("taxNo"),
        tables = j.optInt("tables", 8),
        ownerName = j.text("ownerName"),
        idempotencyKey = j.textOrNull("idempotencyKey"),
        accountNo = j.textOrNull("accountNo"),
        posDeviceId = j.textOrNull("posDeviceId"),
        signUpToken = j.textOrNull("signUpToken"),
        draft = decodeItems(j.optJSONArray("draft")),
        scan = decodeItems(j.optJSONArray("scan")),
        review = decodeItems(j.optJSONArray("review")),
        savedCount = j.optInt("savedCount", 0),
        listedCount = if (j.has("listedCount")) j.optInt("listedCount") else null,
        prepMinutes = j.optInt("prepMinutes", 15),
        paymentQrText = j.text("paymentQrText"),
        retailType = j.textOrNull("retailType")?.let { runCatching { RetailType.valueOf(it) }.getOrNull() },
        shopTypes = j.optJSONArray("shopTypes")?.let { a -> (0 until a.length()).map { a.getString(it) } },
        eulaVersion = j.textOrNull("eulaVersion"),
        photoUploads = j.optJSONArray("photos")?.objects()?.map { o ->
            PhotoUpload(
                productId = o.text("id"), name = o.text("n"), path = o.text("p"),
                status = runCatching { PhotoUploadStatus.valueOf(o.getString("s")) }.getOrDefault(PhotoUploadStatus.Pending),
                attempts = o.optInt("a", 0),
            )
        } ?: emptyList(),
        kind = LiteKind.of(j.textOrNull("kind")),
        hours = j.optJSONArray("hours")?.objects()?.map { o ->
            DayHours(
                day = o.optInt("d"),
                ranges = o.optJSONArray("r")?.objects()?.map {
                    // A range object missing "o" or "c" still produces a TimeRange, with whatever
                    // text returns for the absent key.
                    TimeRange(opens = it.text("o"), closes = it.text("c"))
                } ?: emptyList(),
            )
        },
        pickup = j.optBoolean("pickup", true), delivery = j.optBoolean("delivery", true),
        cashAtPickup = j.optBoolean("cash", true),
        payments = j.textOrNull("payments"), deliveryCharges = j.textOrNull("deliveryCharges"),
        live = j.optBoolean("live", false),
        liveSlug = j.textOrNull("liveSlug"), liveShareUrl = j.textOrNull("liveShareUrl"),
        savedNames = j.optJSONArray("savedNames")?.strings() ?: emptyList(),
        savedDrinks = j.optJSONArray("savedDrinks")?.strings() ?: emptyList(),
        pickupSet = j.optBoolean("pickupSet", false), hoursSet = j.optBoolean("hoursSet", false),
        logoChoice = runCatching { LogoChoice.valueOf(j.getString("logoChoice")) }.getOrDefault(LogoChoice.None),
        logoSource = j.textOrNull("logoSource"), logoBackground = j.optInt("logoBg", 0),
        // Pictures with an unknown kind are dropped.
        pictureUploads = j.optJSONArray("pictures")?.objects()?.mapNotNull { o ->
            PictureUpload(
                kind = runCatching { ShopPictureKind.valueOf(o.getString("k")) }.getOrNull() ?: return@mapNotNull null,
                path = o.text("p"),
                status = runCatching { PhotoUploadStatus.valueOf(o.getString("s")) }.getOrDefault(PhotoUploadStatus.Pending),
                attempts = o.optInt("a", 0),
            )
        } ?: emptyList(),
        shopfrontSaved = j.optBoolean("shopfrontSaved", false),
    )

    /**
     * The item codec is shared by draft, scan and review. Each item gets a "ch" array of choice
     * groups, and each group gets an "o" array of options.
     */
    private fun encodeItems(items: List<DraftItem>): JSONArray {
        val array = JSONArray()
        for (item in items) {
            // Optional fields use putOpt, so a null photo path, barcode or description leaves no
            // key, and decodeItems reads it back as null.
            val itemObj = JSONObject().put("k", item.key).put("n", item.name)
                .put("c", item.category).put("p", item.priceText).put("s", item.selected)
                .put("x", item.check).put("o", item.source.name).put("d", item.onKhaiDelivery)
                .putOpt("ph", item.photoPath).putOpt("b", item.barcode)
                .putOpt("ds", item.description).put("r", item.restricted)
            // The groups array is built in the same order as item.choices, so decodeItems rebuilds
            // the choices in that order.
            val groups = JSONArray()
            for (group in item.choices) {
                // The group kind is stored by its ChoiceKind name under "t", and decodeItems maps
                // an unknown name back to One.
                val groupObj = JSONObject().put("k", group.key).put("n", group.name)
                    .put("t", group.kind.name).put("r", group.required)
                val options = JSONArray()
                for (option in group.options) {
                    // Options keep only their name and price text; the price stays a string and is
                    // never parsed here.
                    options.put(JSONObject().put("n", option.name).put("p", option.priceText))
                }
                // JSONObject.put returns the same object, so this attaches the options to groupObj
                // and adds the completed group in one step.
                groups.put(groupObj.put("o", options))
            }
            // The "ch" array is written even when empty; decodeItems treats an empty array and a
            // missing key the same way.
            array.put(itemObj.put("ch", groups))
        }
        return array
    }

    /**
     * A null array, for example a snapshot saved before one of these lists existed, gives an empty
     * list. Missing flags default to selected true, check false, onKhaiDelivery true and
     * restricted false, and an unknown source name becomes Typed.
     */
    private fun decodeItems(a: JSONArray?): List<DraftItem> =
        a?.objects()?.map { o ->
            DraftItem(
                key = o.text("k"), name = o.text("n"), category = o.text("c"), priceText = o.text("p"),
                selected = o.optBoolean("s", true),
                check = o.optBoolean("x", false),
                source = runCatching { DraftSource.valueOf(o.getString("o")) }.getOrDefault(DraftSource.Typed),
                onKhaiDelivery = o.optBoolean("d", true),
                photoPath = o.textOrNull("ph"),
                barcode = o.textOrNull("b"),
                description = o.textOrNull("ds"),
                restricted = o.optBoolean("r", false),
                choices = o.optJSONArray("ch")?.objects()?.map { g ->
                    ChoiceGroup(
                        key = g.text("k"), name = g.text("n"),
                        kind = runCatching { ChoiceKind.valueOf(g.getString("t")) }.getOrDefault(ChoiceKind.One),
                        required = g.optBoolean("r", false),
                        options = g.optJSONArray("o")?.objects()?.map { opt ->
                            ChoiceOption(name = opt.text("n"), priceText = opt.text("p"))
                        } ?: emptyList(),
                    )
                } ?: emptyList(),
            )
        } ?: emptyList()

}
