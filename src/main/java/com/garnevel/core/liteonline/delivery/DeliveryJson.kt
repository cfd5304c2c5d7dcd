/*
 * Converts between org.json objects and the delivery pricing model. parseView turns a response
 * into a DeliveryPricingView, filling each absent, null or blank field from DeliveryRules defaults
 * keyed by country. changeJson and signUpJson write a DeliveryChange as a request body holding
 * only the parts that are set, and parseChange reads such a body back. The private helpers at the
 * bottom treat a missing key, a JSON null and a blank string alike as absent, which is what lets
 * each fallback take over.
 */
package com.garnevel.core.liteonline.delivery

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object DeliveryJson {

    fun parseView(o: JSONObject): DeliveryPricingView {
        // The country defaults to "MY" and keys every DeliveryRules fallback below, so it is read
        // first.
        val country = o.str("Country") ?: "MY"
        // Non-object elements are dropped, and the server list is kept only if at least one object
        // remains; otherwise the country presets are used.
        val presets = o.optJSONArray("Presets")?.objects()?.map { it.feeOf() }
            ?.takeIf { it.isNotEmpty() } ?: DeliveryRules.presets(country)
        // With no Fee object, the first preset becomes the current fee, so the presets list must
        // be non-empty here.
        val fee = o.optJSONObject("Fee")?.feeOf() ?: presets.first()
        // A row object that omits Editable counts as editable, and a row missing from Rows gets a
        // default RowAccess().
        val rows = o.optJSONObject("Rows")
        // Default weekend days; also the fallback when no explicit weekend days are set.
        val weekendDays = o.optJSONObject("Busy")?.optJSONObject("Weekend")?.optJSONArray("DefaultDays")?.strings()
            ?.let(DeliveryRules::mondayFirst)?.takeIf { it.isNotEmpty() }
            ?: DeliveryRules.weekendDays(country, o.str("State"))
        // Guards here include the following: a non-positive MaxKmLimit such as 0 or -5 becomes 10,
        // and a RoadFactor that is NaN, infinite or not above zero becomes 1.0. BackOfficePath
        // must start with exactly one slash, so "//x" or "x" falls back to the fixed path. An
        // explicit weekend Days array is used even when empty, whereas a missing one takes
        // weekendDays. Preview points without a Fee are skipped.
        return DeliveryPricingView(
            rows = DeliveryRow.entries.associateWith { row ->
                rows?.optJSONObject(row.name)?.let { RowAccess(it.optBoolean("Editable", true), it.str("Reason")) }
                    ?: RowAccess()
            },
            currency = o.str("Currency") ?: DeliveryRules.currencyOf(country),
            country = country,
            state = o.str("State"),
            mode = o.str("Mode") ?: "Distance",
            maxKm = o.optInt("MaxKm", 3),
            maxKmLimit = o.optInt("MaxKmLimit", 10).takeIf { it > 0 } ?: 10,
            fee = fee,
            presets = presets,
            riderFloor = o.dec("RiderFloor") ?: DeliveryRules.riderFloor(country),
            preview = o.optJSONArray("Preview")?.objects()
                ?.mapNotNull { o2 -> o2.dec("Fee")?.let { PreviewPoint(o2.optInt("Km"), it) } }
                ?.takeIf { it.isNotEmpty() } ?: DeliveryRules.preview(fee, country),
            freeMode = FreeMode.of(o.optJSONObject("Free")?.str("Mode")),
            freeAbove = o.optJSONObject("Free")?.dec("Above"),
            suggestedAbove = o.optJSONObject("Free")?.dec("SuggestedAbove") ?: DeliveryRules.suggestedAbove(country),
            selfDelivery = o.optBoolean("SelfDelivery", false),
            shopPaysRider = o.dec("ShopPaysRider") ?: fee.baseFee,
            peak = o.optJSONObject("Busy")?.optJSONObject("Peak").let { p ->
                PeakChoice(
                    on = p?.optBoolean("On", false) ?: false,
                    amount = p?.dec("Amount") ?: DeliveryRules.defaultExtra(country),
                    lunch = p?.optBoolean("Lunch", true) ?: true,
                    dinner = p?.optBoolean("Dinner", true) ?: true,
                )
            },
            peakWindows = o.optJSONObject("Busy")?.optJSONObject("Peak")?.optJSONArray("Windows")?.objects()
                ?.map { pw -> PeakWindow(pw.str("Name") ?: "", pw.str("From") ?: "", pw.str("To") ?: "") }
                ?.takeIf { it.isNotEmpty() } ?: DeliveryRules.WINDOWS,
            weekend = o.optJSONObject("Busy")?.optJSONObject("Weekend").let { w ->
                WeekendChoice(
                    on = w?.optBoolean("On", false) ?: false,
                    amount = w?.dec("Amount") ?: DeliveryRules.defaultExtra(country),
                    days = w?.optJSONArray("Days")?.strings()?.let(DeliveryRules::mondayFirst)
                        ?: weekendDays,
                )
            },
            defaultDays = weekendDays,
            cap = o.optJSONObject("Busy")?.dec("Cap") ?: DeliveryRules.cap(country),
            backOfficePath = o.str("BackOfficePath")?.takeIf { it.startsWith("/") && !it.startsWith("//") } ?: "/online-ordering/delivery-charges",
            deliveryEnabled = if (o.has("DeliveryEnabled") && !o.isNull("DeliveryEnabled")) o.optBoolean("DeliveryEnabled") else null,
            latitude = o.num("Latitude"),
            longitude = o.num("Longitude"),
            zones = o.optJSONArray("Zones")?.objects()?.map { z ->
                DeliveryZoneRow(
                    id = z.str("Id"), name = z.str("Name") ?: "", innerKm = z.dec("InnerKm") ?: BigDecimal.ZERO,
                    radiusKm = z.dec("RadiusKm") ?: BigDecimal.ZERO, fee = z.dec("Fee") ?: BigDecimal.ZERO,
                    who = z.str("WhoDelivers") ?: "Shop", editable = z.optBoolean("Editable", false),
                    shopPaysRiderSen = z.optInt("ShopPaysRiderSen"),
                )
            } ?: emptyList(),
            maxZones = o.optInt("MaxZones", 0),
            roadFactor = o.optDouble("RoadFactor", 1.0).takeIf { it.isFinite() && it > 0 } ?: 1.0,
        )
    }

    /**
     * Builds the request body for sign-up. Omits MaxKm.
     */
    fun signUpJson(change: DeliveryChange): JSONObject = changeJson(change, includeMaxKm = false)

    /**
     * Builds the request body. Only sets the fields present in [DeliveryChange]; MaxKm is
     * included only when [includeMaxKm] is true.
     */
    fun changeJson(change: DeliveryChange, includeMaxKm: Boolean = true): JSONObject {
        // Keys are added only for non-null parts of the change, so an unset part is omitted rather
        // than sent as null.
        val o = JSONObject()
        // Only editable zones are sent, so a list with none that are editable still sends an empty
        // Zones array.
        change.zones?.let { zones -> o.put("Zones", JSONArray(zones.filter { it.editable }.map { it.json() })) }
        // A false value is still written, because only null is skipped.
        change.deliveryEnabled?.let { o.put("DeliveryEnabled", it) }
        // MaxKm is skipped entirely when not requested, even if the change carries one.
        if (includeMaxKm) change.maxKm?.let { o.put("MaxKm", it) }
        // Only the Custom preset carries its numbers; any other preset sends just its name.
        // BigDecimal amounts are sent as doubles.
        change.fee?.let { f ->
            o.put("Fee", JSONObject().put("Preset", f.preset.name)
                .apply { if (f.preset == FeePreset.Custom) put("BaseFee", f.baseFee.toDouble()).put("BaseKm", f.baseKm).put("PerKmFee", f.perKmFee.toDouble()) })
        }
        // Above is written only when the mode is Above and a value exists, so a stale amount under
        // another mode is dropped.
        change.free?.let { free ->
            o.put("Free", JSONObject().put("Mode", free.mode.name)
                .apply { free.above?.let { if (free.mode == FreeMode.Above) put("Above", it.toDouble()) } })
        }
        // A Busy object is written even when both peak and weekend are null, giving an empty
        // object.
        change.busy?.let { busy ->
            o.put("Busy", JSONObject()
                .apply { busy.peak?.let { put("Peak", JSONObject().put("On", it.on).put("Amount", it.amount.toDouble()).put("Lunch", it.lunch).put("Dinner", it.dinner)) } }
                .apply { busy.weekend?.let { put("Weekend", JSONObject().put("On", it.on).put("Amount", it.amount.toDouble()).put("Days", JSONArray(DeliveryRules.mondayFirst(it.days)))) } })
        }
        return o
    }

    /** Parses a request body back into a [DeliveryChange]. */
    fun parseChange(o: JSONObject): DeliveryChange {
        // Missing fee numbers become zero through feeOf.
        val fee = o.optJSONObject("Fee")?.feeOf()
        val free = o.optJSONObject("Free")?.let { FreeChoice(FreeMode.of(it.str("Mode")), it.dec("Above")) }
        // A missing Amount defaults to 1 here, not to the country extra that parseView uses.
        // Missing Days give an empty list.
        val busy = o.optJSONObject("Busy")?.let { b ->
            BusyChoice(
                peak = b.optJSONObject("Peak")?.let { p -> PeakChoice(p.optBoolean("On", false), p.dec("Amount") ?: BigDecimal.ONE, p.optBoolean("Lunch", true), p.optBoolean("Dinner", true)) },
                weekend = b.optJSONObject("Weekend")?.let { w -> WeekendChoice(w.optBoolean("On", false), w.dec("Amount") ?: BigDecimal.ONE, w.optJSONArray("Days")?.strings()?.let(DeliveryRules::mondayFirst) ?: emptyList()) },
            )
        }
        // The null-or-absent check keeps "not sent" distinct from false.
        val deliveryEnabled = if (o.has("DeliveryEnabled") && !o.isNull("DeliveryEnabled")) o.optBoolean("DeliveryEnabled") else null
        // optInt coerces, so a MaxKm of 3.7 reads as 3, and a non-numeric value reads as 0.
        val maxKm = if (o.has("MaxKm") && !o.isNull("MaxKm")) o.optInt("MaxKm") else null
        // Zones are not read, so no zones are passed into the returned change.
        return DeliveryChange(deliveryEnabled = deliveryEnabled, maxKm = maxKm, fee = fee, free = free, busy = busy)
    }
    /**
     * Missing amounts default to zero and BaseKm defaults to 0.
     */
    private fun JSONObject.feeOf() = FeeNumbers(FeePreset.of(str("Preset")), dec("BaseFee") ?: BigDecimal.ZERO, optInt("BaseKm", 0), dec("PerKmFee") ?: BigDecimal.ZERO)
    /**
     * Non-string values come back as text, for example the number 5 as "5". Blank text counts as
     * absent.
     */
    private fun JSONObject.str(key: String): String? = if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
    /**
     * optDouble yields NaN for non-numeric values, which is turned into null.
     */
    private fun JSONObject.num(key: String): Double? = if (!has(key) || isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }
    /**
     * The BigDecimal is built from the value's text, so "4.50" keeps its scale. Unparsable text
     * gives null instead of throwing.
     */
    private fun JSONObject.dec(key: String): BigDecimal? = if (!has(key) || isNull(key)) null else runCatching { BigDecimal(get(key).toString()) }.getOrNull()
    /**
     * Elements that are not objects are skipped instead of failing the whole array.
     */
    private fun JSONArray.objects() = (0 until length()).mapNotNull { optJSONObject(it) }
    /**
     * Non-string elements are converted to text, and blank entries are dropped.
     */
    private fun JSONArray.strings() = (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotBlank() } }
}
