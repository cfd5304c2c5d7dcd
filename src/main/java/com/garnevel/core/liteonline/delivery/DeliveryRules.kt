package com.garnevel.core.liteonline.delivery

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.ceil

/**
 * The numbers, maths, and country rules for delivery charges.
 *
 *  - Fees are charged **by km, after a free base**, rounded to the country's
 *    step (RM 0.05 MY / THB 1 TH).
 */
object DeliveryRules {

    // ── country ────────────────────────────────────────────────────────────

    fun isThailand(country: String?): Boolean {
        // A null or blank country is not Thailand, so every rule below falls back to the Malaysian
        // numbers.
        val c = country?.trim() ?: return false
        return c.equals("TH", ignoreCase = true) || c.equals("Thailand", ignoreCase = true)
    }

    /** `THB` for Thailand, `MYR` otherwise. */
    fun currencyOf(country: String?): String = if (isThailand(country)) "THB" else "MYR"

    /**
     * An Int gives a scale-0 BigDecimal, so 5 and 5.00 differ in equals; the comparisons below use
     * compareTo.
     */
    private fun bd(value: Int): BigDecimal = BigDecimal(value)

    /**
     * Standard must stay first: signUpDefaults takes presets.first() as the default fee.
     */
    fun presets(country: String?): List<FeeNumbers> = if (isThailand(country)) {
        listOf(
            FeeNumbers(FeePreset.Standard, baseFee = bd(30), baseKm = 3, perKmFee = bd(10)),
            FeeNumbers(FeePreset.Cheaper, baseFee = bd(25), baseKm = 3, perKmFee = bd(5)),
            FeeNumbers(FeePreset.Flat, baseFee = bd(30), baseKm = 10, perKmFee = BigDecimal.ZERO),
        )
    } else {
        listOf(
            FeeNumbers(FeePreset.Standard, baseFee = bd(5), baseKm = 3, perKmFee = bd(1)),
            FeeNumbers(FeePreset.Cheaper, baseFee = bd(4), baseKm = 3, perKmFee = BigDecimal("0.5")),
            FeeNumbers(FeePreset.Flat, baseFee = bd(5), baseKm = 10, perKmFee = BigDecimal.ZERO),
        )
    }

    // ── what the pickers offer ─────────────────────────────────────────────

    /** The highest radius the pickers offer. */
    const val MAX_KM_LIMIT: Int = 10

    /** Radii offered as quick picks. */
    val QUICK_KM: List<Int> = listOf(2, 3, 5, 8)

    /** The radii the fee preview shows. */
    val PREVIEW_KM: List<Int> = listOf(2, 5, 8)

    /** Back-office path of the delivery charges page. */
    const val BACK_OFFICE_PATH: String = "/online-ordering/delivery-charges"

    /** Short day names, Monday first, used as the seller's labels for days. */
    val DAYS: List<String> = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /**
     * Which days this outlet calls the weekend.
     *
     * Friday and Saturday for the Malaysian states Kedah, Kelantan and
     * Terengganu (matched ignoring case anywhere in the state name);
     * Saturday and Sunday everywhere else, Thailand included.
     */
    fun weekendDays(country: String?, state: String?): List<String> {
        val st = state?.trim().orEmpty()
        return when {
            isThailand(country) -> listOf("Sat", "Sun")
            st.isNotEmpty() && listOf("Kedah", "Kelantan", "Terengganu").any { st.contains(it, ignoreCase = true) } ->
                listOf("Fri", "Sat")
            else -> listOf("Sat", "Sun")
        }
    }

    /** The given days in Monday-first order, matched ignoring case. */
    fun mondayFirst(days: Collection<String>): List<String> =
        DAYS.filter { d -> days.any { it.equals(d, ignoreCase = true) } }

    /** Default lunch (11:30–14:00) and dinner (18:00–21:00) peak windows. */
    val WINDOWS: List<PeakWindow> = listOf(
        PeakWindow("Lunch", "11:30", "14:00"),
        PeakWindow("Dinner", "18:00", "21:00"),
    )

    // ── the driver's trade-off ─────────────────────────────────────────────

    fun riderFloor(country: String?): BigDecimal = bd(if (isThailand(country)) 25 else 4)
    /**
     * Per country: the extra-charge cap here, then the default peak and weekend extra, then the
     * suggested "free above" basket.
     */
    fun cap(country: String?): BigDecimal = bd(if (isThailand(country)) 20 else 2)
    fun defaultExtra(country: String?): BigDecimal = bd(if (isThailand(country)) 10 else 1)
    fun suggestedAbove(country: String?): BigDecimal = bd(if (isThailand(country)) 500 else 60)

    /** The rounding step for fees: THB 1 in Thailand, 0.05 otherwise. */
    fun roundingStep(country: String?): BigDecimal =
        if (isThailand(country)) BigDecimal.ONE else BigDecimal("0.05")

    /** How far a tap on the ± button moves the extra charge. */
    fun extraStep(country: String?): BigDecimal =
        if (isThailand(country)) bd(5) else BigDecimal("0.5")

    /** How far a tap on the ± button moves the “free above” basket. */
    fun basketStep(country: String?): BigDecimal =
        if (isThailand(country)) bd(50) else bd(5)

    // ── maths ──────────────────────────────────────────────────────────────

    /**
     * Round to the nearest multiple of [step] (half up), without trailing zeros;
     * a non-positive step rounds to two decimals instead.
     */
    fun round(fee: BigDecimal, step: BigDecimal): BigDecimal {
        // This keeps a zero or negative step from reaching divide, which would throw or give
        // nonsense.
        if (step.signum() <= 0) return fee.setScale(2, RoundingMode.HALF_UP)
        // This counts whole steps, half up. For example, 5.42 with step 0.05 gives 108.4, then
        // 108, then 5.40, stripped to 5.4.
        val counts = fee.divide(step, 0, RoundingMode.HALF_UP)
        return counts.multiply(step).stripTrailingZeros().let {
            // stripTrailingZeros turns 30 into 3E+1 (scale -1); resetting the scale to 0 keeps it
            // printing as "30".
            if (it.scale() < 0) it.setScale(0) else it
        }
    }

    /** Fee for a radius: the base covers [FeeNumbers.baseKm]; each further km adds [FeeNumbers.perKmFee]. */
    fun feeAt(fee: FeeNumbers, km: Int, country: String?): BigDecimal {
        // Radii inside the free base clamp to zero extra km. MY Standard at 2 km costs 5; at 5 km
        // it costs 5 + 2 × 1 = 7.
        val overKm = (km - fee.baseKm).coerceAtLeast(0)
        val raw = fee.baseFee + fee.perKmFee * bd(overKm)
        return round(raw, roundingStep(country))
    }

    fun preview(fee: FeeNumbers, country: String?): List<PreviewPoint> =
        PREVIEW_KM.map { PreviewPoint(it, feeAt(fee, it, country)) }

    /**
     * Which preset a setting sits on right now — [FeePreset.Custom] when it is
     * none of them.
     */
    fun presetOf(
        baseFee: BigDecimal,
        baseKm: Int,
        perKmFee: BigDecimal,
        presets: List<FeeNumbers>,
    ): FeePreset {
        // The first match in list order wins. A zero per-km fee with a matching base reads as Flat
        // even when base km differs.
        presets.forEach { p ->
            if (p.preset == FeePreset.Flat) {
                // Flat matches on a zero per-km fee and its base fee, whatever the base km.
                if (perKmFee.signum() == 0 && baseFee.compareTo(p.baseFee) == 0) return FeePreset.Flat
            } else if (baseFee.compareTo(p.baseFee) == 0 && baseKm == p.baseKm &&
                perKmFee.compareTo(p.perKmFee) == 0
            ) {
                return p.preset
            }
        }
        // This covers an empty preset list and any mix of numbers no preset has.
        return FeePreset.Custom
    }

    /** True when the base fee is below the rider floor and the shop does not deliver itself. */
    fun belowFloor(fee: FeeNumbers, view: DeliveryPricingView): Boolean =
        !view.selfDelivery && fee.baseFee < view.riderFloor

    /** Driving at 20kph with a 1.3× route factor, plus ready minutes, rounded up to 5 minutes. */
    fun etaMinutes(km: Int, readyMinutes: Int = 0): Int {
        val cruisingKph = 20.0
        val routeFactor = 1.3
        // For example, 5 km × 1.3 / 20 × 60 = 19.5 minutes of driving.
        val driveMinutes = km.toDouble() * routeFactor / cruisingKph * 60.0
        val total = driveMinutes + readyMinutes.coerceAtLeast(0)
        // This rounds up to the next 5 minutes, so 19.5 minutes becomes 20; the floor of 5 also
        // covers 0 km.
        val rounded = (ceil(total / 5.0).toInt()) * 5
        return rounded.coerceAtLeast(5)
    }

    // ── view  ──────────────────────

    /** Defaults for a fresh delivery page. */
    fun signUpDefaults(
        country: String?,
        state: String?,
        maxKm: Int = 3,
        selfDelivery: Boolean = false,
        latitude: Double? = null,
        longitude: Double? = null,
    ): DeliveryPricingView {
        val presets = presets(country)
        // This throws if presets is empty; both country branches return three entries.
        val standard = presets.first()
        return DeliveryPricingView(
            currency = currencyOf(country),
            country = if (isThailand(country)) "TH" else "MY",
            state = state,
            maxKm = maxKm.coerceIn(1, MAX_KM_LIMIT),
            fee = standard,
            presets = presets,
            riderFloor = riderFloor(country),
            preview = preview(standard, country),
            suggestedAbove = suggestedAbove(country),
            selfDelivery = selfDelivery,
            shopPaysRider = if (selfDelivery) BigDecimal.ZERO else round(standard.baseFee, roundingStep(country)),
            peak = PeakChoice(on = false, amount = defaultExtra(country)),
            weekend = WeekendChoice(on = false, amount = defaultExtra(country), days = weekendDays(country, state)),
            defaultDays = weekendDays(country, state),
            cap = cap(country),
            latitude = latitude,
            longitude = longitude,
        )
    }

    // Applies a change to the view. A chosen preset is snapped to the
    // FeeNumbers the view carries for it, and the base fee is rounded and kept
    // at or above the rider floor unless the shop delivers itself.
    fun apply(view: DeliveryPricingView, change: DeliveryChange): DeliveryPricingView {
        var v = view
        // Each field is applied only when non-null, so a null in the change leaves that part of
        // the view as it was.
        change.deliveryEnabled?.let { v = v.copy(deliveryEnabled = it) }
        change.maxKm?.let { v = v.copy(maxKm = it) }

        change.fee?.let { f ->
            val freshFee = if (f.preset != FeePreset.Custom)
                // A named preset takes the view's own numbers; f is kept only if the view lacks
                // that preset.
                v.presets.firstOrNull { it.preset == f.preset } ?: f else f
            val p = preview(freshFee, v.country)
            val snapped =
                if (v.selfDelivery) BigDecimal.ZERO
                else round(freshFee.baseFee, roundingStep(v.country)).max(v.riderFloor)
            v = v.copy(fee = freshFee, preview = p, shopPaysRider = snapped)
        }
        change.free?.let { free ->
            v = v.copy(
                freeMode = free.mode,
                freeAbove = if (free.mode == FreeMode.Above) free.above else null,
            )
        }
        change.busy?.let { b ->
            b.peak?.let { v = v.copy(peak = it) }
            // This reorders days Monday first and drops any name not in DAYS.
            b.weekend?.let { v = v.copy(weekend = it.copy(days = mondayFirst(it.days))) }
        }
        return v
    }

    /**
     * deliveryEnabled is left null, so applying this change never alters it.
     */
    fun toChange(view: DeliveryPricingView): DeliveryChange = DeliveryChange(
        maxKm = view.maxKm,
        fee = view.fee,
        free = FreeChoice(view.freeMode, view.freeAbove),
        busy = BusyChoice(view.peak, view.weekend),
    )
}
