/*
 * Holds the state of a delivery settings screen and turns user edits into saved delivery changes.
 * A single MutableStateFlow of DeliveryUiState is the only mutable state: every setter copies it
 * through update, and callers observe it through state. load, setDeliveryEnabled and save run
 * client calls on the io dispatcher inside scope. Each first raises a busy flag and maps any
 * failure to a DeliveryProblem with problemOf. open copies the loaded view into draft fields, so
 * it does nothing until a view exists, and save checks the draft for the current page before
 * sending it, or applies it locally with DeliveryRules.apply when there is no client.
 */
package com.garnevel.core.liteonline.delivery

import com.garnevel.core.liteonline.OnlineShopHttpException
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DeliveryViewModel(
    private val scope: CoroutineScope,
    private val client: DeliveryPricingClient?,
    initial: DeliveryPricingView? = null,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val onLocalChange: ((DeliveryPricingView) -> Unit)? = null,
) {

    /**
     * With no initial view the radius draft starts at 3 km; otherwise it starts at the view's
     * maxKm.
     */
    private val _state = MutableStateFlow(DeliveryUiState(view = initial, km = initial?.maxKm ?: 3))

    val state: StateFlow<DeliveryUiState> = _state.asStateFlow()

    /**
     * True when there is no client: load and setDeliveryEnabled then do nothing, and save applies
     * changes in memory and reports them through onLocalChange.
     */
    val local: Boolean
        get() = client == null

    /**
     * Every write to _state goes through here, as a copy of the current value.
     */
    private fun update(change: (DeliveryUiState) -> DeliveryUiState) {
        _state.value = change(_state.value)
    }

    fun load() {
        val c = client ?: return
        // The loading flag is raised before launch, so a second call made before the coroutine
        // runs is still ignored.
        if (_state.value.loading) return
        update { it.copy(loading = true, problem = null) }
        scope.launch {
            try {
                val d = withContext(io) { c.load() }
                update { it.copy(loading = false, view = d) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // loading = true makes failures other than IO and HTTP 401, 403, 409 or 400 map to
                // Load rather than Server.
                update { it.copy(loading = false, problem = problemOf(e, loading = true)) }
            }
        }
    }

    fun open(page: DeliveryPage) {
        val d = _state.value.view ?: return
        val row = rowOf(page)
        // Pages tied to a row stay closed when that row is not editable; Hub, Location and Zones
        // have no row, so they always open.
        if (row != null && !d.row(row).editable) return
        // Resets every draft from the view, discarding unsaved edits. For example, maxKm 12 with
        // maxKmLimit 10 gives km 10; a null freeAbove falls back to suggestedAbove, and empty
        // weekend days fall back to defaultDays.
        update {
            it.copy(
                page = page,
                problem = null,
                changed = false,
                km = d.maxKm.coerceIn(1, d.maxKmLimit),
                preset = d.fee.preset,
                customFee = DeliveryFormat.plain(d.fee.baseFee),
                customKm = d.fee.baseKm.toString(),
                customPerKm = DeliveryFormat.plain(d.fee.perKmFee),
                freeMode = d.freeMode,
                freeAbove = d.freeAbove ?: d.suggestedAbove,
                peak = d.peak,
                weekend = d.weekend.copy(days = d.weekend.days.ifEmpty { d.defaultDays }),
                zones = d.zones,
            )
        }
    }

    /**
     * Returns false on Hub, leaving the back action to the caller; otherwise it goes to Hub and
     * keeps the drafts, which the next open overwrites.
     */
    fun back(): Boolean {
        if (_state.value.page == DeliveryPage.Hub) return false
        update { it.copy(page = DeliveryPage.Hub, problem = null) }
        return true
    }

    fun setZones(zones: List<DeliveryZoneRow>) = update { it.copy(zones = zones, problem = null) }

    fun dismissProblem() = update { it.copy(problem = null) }

    // The on/off switch is saved immediately instead of waiting for save().
    fun setDeliveryEnabled(on: Boolean) {
        val c = client ?: return
        // Ignored while another switch or a save is running, or before any view is loaded.
        if (_state.value.view == null || _state.value.switching || _state.value.saving) return
        update { it.copy(switching = true, problem = null) }
        scope.launch {
            try {
                val d = withContext(io) { c.save(DeliveryChange(deliveryEnabled = on)) }
                update { it.copy(switching = false, view = d) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                update { it.copy(switching = false, problem = problemOf(e, loading = false)) }
            }
        }
    }

    /**
     * Clamped to 1..maxKmLimit, or to 1..10 without a view: 0 becomes 1 and 15 becomes 10 when the
     * limit is 10.
     */
    fun setKm(km: Int) = update { s ->
        s.copy(problem = null, km = km.coerceIn(1, s.view?.maxKmLimit ?: 10))
    }

    fun pickPreset(preset: FeePreset) = update { it.copy(problem = null, preset = preset) }

    fun setCustomFee(value: String) = update {
        // Editing any custom field switches the preset to Custom.
        it.copy(problem = null, preset = FeePreset.Custom, customFee = DeliveryFormat.cleanAmount(value))
    }

    fun setCustomKm(value: String) = update {
        // Keeps at most two digits: "1a23" becomes "12".
        it.copy(
            problem = null,
            preset = FeePreset.Custom,
            customKm = value.filter(Char::isDigit).take(2),
        )
    }

    fun setCustomPerKm(value: String) = update {
        it.copy(problem = null, preset = FeePreset.Custom, customPerKm = DeliveryFormat.cleanAmount(value))
    }

    fun setFreeMode(mode: FreeMode) = update { it.copy(problem = null, freeMode = mode) }

    /**
     * The threshold never drops below one step and has no upper bound: with a step of 5, stepping
     * down from 5 gives 0, which is raised back to 5.
     */
    fun stepFreeAbove(up: Boolean) = update {
        val step = DeliveryRules.basketStep(it.view?.country)
        it.copy(
            problem = null,
            freeAbove = (if (up) it.freeAbove + step else it.freeAbove - step).max(step),
        )
    }

    fun setPeakOn(on: Boolean) = update { it.copy(problem = null, peak = it.peak.copy(on = on)) }

    fun toggleLunch() = update {
        it.copy(problem = null, peak = it.peak.copy(lunch = !it.peak.lunch))
    }

    fun toggleDinner() = update {
        it.copy(problem = null, peak = it.peak.copy(dinner = !it.peak.dinner))
    }

    fun stepPeak(up: Boolean) = update {
        it.copy(problem = null, peak = it.peak.copy(amount = stepExtra(it, it.peak.amount, up)))
    }

    fun setWeekendOn(on: Boolean) = update {
        it.copy(problem = null, weekend = it.weekend.copy(on = on))
    }

    fun toggleDay(day: String) = update { s ->
        val days = s.weekend.days
        // Matching is case-insensitive: removal drops every case variant, while an added day is
        // appended as typed and then reordered by mondayFirst.
        val next = if (days.any { d -> d.equals(day, ignoreCase = true) }) {
            days.filterNot { it.equals(day, ignoreCase = true) }
        } else {
            days + day
        }
        s.copy(
            problem = null,
            weekend = s.weekend.copy(days = DeliveryRules.mondayFirst(next)),
        )
    }

    fun stepWeekend(up: Boolean) = update {
        it.copy(problem = null, weekend = it.weekend.copy(amount = stepExtra(it, it.weekend.amount, up)))
    }

    /**
     * Result stays within [step, cap], with cap taken from the view or from the country default.
     * For example, with step 1 and cap 5, stepping up from 4.5 gives 5.5, which is lowered to 5.
     */
    private fun stepExtra(s: DeliveryUiState, amount: BigDecimal, up: Boolean): BigDecimal {
        val step = DeliveryRules.extraStep(s.view?.country)
        val cap = s.view?.cap ?: DeliveryRules.cap(s.view?.country)
        val next = if (up) amount.add(step) else amount.subtract(step)
        return next.max(step).min(cap)
    }

    fun save() {
        val d = _state.value.view ?: return
        if (_state.value.saving) return
        // Hub and Location have nothing to save, so they return without a problem.
        val change = when (_state.value.page) {
            DeliveryPage.Hub, DeliveryPage.Location -> return
            DeliveryPage.Radius -> {
                if (_state.value.km !in 1..d.maxKmLimit) return fail(DeliveryProblem.MaxKm)
                DeliveryChange(maxKm = _state.value.km)
            }
            DeliveryPage.Fee -> {
                // A null draftFee is reported as CustomMissing; a Custom draft must also have
                // baseKm within 0..maxKmLimit.
                val draft = _state.value.draftFee ?: return fail(DeliveryProblem.CustomMissing)
                if (draft.preset == FeePreset.Custom &&
                    (draft.baseKm < 0 || draft.baseKm > d.maxKmLimit)
                ) {
                    return fail(DeliveryProblem.Fee)
                }
                DeliveryChange(fee = draft)
            }
            DeliveryPage.Free -> {
                val s = _state.value
                // Above mode needs a positive threshold, and the threshold is sent only in that
                // mode; other modes send null.
                if (s.freeMode == FreeMode.Above && s.freeAbove.signum() <= 0) {
                    return fail(DeliveryProblem.FreeAbove)
                }
                DeliveryChange(
                    free = FreeChoice(s.freeMode, s.freeAbove.takeIf { s.freeMode == FreeMode.Above }),
                )
            }
            // Only editable rings are checked and sent: they must follow on from each other
            // starting at 0 km, end no further than 10 km and carry no negative fee.
            DeliveryPage.Zones -> {
                val rings = _state.value.zones.filter { it.editable }
                // Too many rings is reported as MaxKm, the same as a gap or an overlap.
                if (rings.size > d.maxZones) return fail(DeliveryProblem.MaxKm)
                var previous = BigDecimal.ZERO
                // compareTo ignores BigDecimal scale, so an inner 2.0 follows a radius of 2. Rings
                // 0–2 and 2–5 pass; rings 0–2 and 3–5 fail because 3 is not equal to the previous
                // 2.
                val contiguous = rings.all { ring ->
                    val ok = ring.innerKm.compareTo(previous) == 0 &&
                        ring.radiusKm > previous &&
                        ring.radiusKm <= BigDecimal.TEN &&
                        ring.fee.signum() >= 0
                    previous = ring.radiusKm
                    ok
                }
                if (!contiguous) return fail(DeliveryProblem.MaxKm)
                DeliveryChange(zones = rings)
            }
            DeliveryPage.Busy -> {
                val peak = _state.value.peak
                if (peak.on && !peak.lunch && !peak.dinner) return fail(DeliveryProblem.PeakNoWindow)
                // Both amounts must lie in (0, cap] even when peak or weekend pricing is off.
                if (peak.amount.signum() <= 0 || peak.amount > d.cap) {
                    return fail(DeliveryProblem.BusyAmount)
                }
                if (_state.value.weekend.amount.signum() <= 0 ||
                    _state.value.weekend.amount > d.cap
                ) {
                    return fail(DeliveryProblem.BusyAmount)
                }
                if (_state.value.weekend.on && _state.value.weekend.days.isEmpty()) {
                    return fail(DeliveryProblem.WeekendDays)
                }
                DeliveryChange(busy = BusyChoice(_state.value.peak, _state.value.weekend))
            }
        }
        val row = rowOf(_state.value.page)
        // Editability is checked again because the view may have been replaced since open, for
        // example by load or setDeliveryEnabled.
        if (row != null && !d.row(row).editable) return fail(DeliveryProblem.ReadOnly)
        val c = client
        // The local path updates the view, returns to Hub and sets changed before onLocalChange
        // receives the new view; nothing runs in the background.
        if (c == null) {
            val next = DeliveryRules.apply(d, change)
            update { it.copy(page = DeliveryPage.Hub, problem = null, view = next, changed = true) }
            onLocalChange?.invoke(next)
            return
        }
        // On success the server's view replaces the draft and the page returns to Hub; on failure
        // the page and drafts stay as they were, so the user can retry.
        update { it.copy(saving = true, problem = null) }
        scope.launch {
            try {
                val saved = withContext(io) { c.save(change) }
                update { it.copy(saving = false, page = DeliveryPage.Hub, view = saved) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                update { it.copy(saving = false, problem = problemOf(e, loading = false)) }
            }
        }
    }

    /**
     * Sets only the problem; page, drafts and busy flags are left untouched.
     */
    private fun fail(problem: DeliveryProblem) = update { it.copy(problem = problem) }

    companion object {
        /**
         * Zones has no row, so open and save never check editability for zone pages.
         */
        fun rowOf(page: DeliveryPage): DeliveryRow? = when (page) {
            DeliveryPage.Hub, DeliveryPage.Location, DeliveryPage.Zones -> null
            DeliveryPage.Radius -> DeliveryRow.Radius
            DeliveryPage.Fee -> DeliveryRow.Fee
            DeliveryPage.Free -> DeliveryRow.Free
            DeliveryPage.Busy -> DeliveryRow.Busy
        }

        /**
         * Inverse of rowOf for the four pages that have a row.
         */
        fun pageOf(row: DeliveryRow): DeliveryPage = when (row) {
            DeliveryRow.Radius -> DeliveryPage.Radius
            DeliveryRow.Fee -> DeliveryPage.Fee
            DeliveryRow.Free -> DeliveryPage.Free
            DeliveryRow.Busy -> DeliveryPage.Busy
        }

        /**
         * A 400 reason is matched case-insensitively, and an unknown or null reason becomes Fee.
         * Other statuses and other exceptions become Load or Server depending on the loading
         * argument.
         */
        fun problemOf(error: Throwable, loading: Boolean): DeliveryProblem = when (error) {
            is IOException -> DeliveryProblem.Network
            is OnlineShopHttpException -> when (error.status) {
                401, 403 -> DeliveryProblem.NotDevice
                409 -> DeliveryProblem.ReadOnly
                400 -> when (error.reason?.lowercase()) {
                    "belowriderfloor" -> DeliveryProblem.BelowRiderFloor
                    "maxkm" -> DeliveryProblem.MaxKm
                    "free" -> DeliveryProblem.Free
                    "freeabove" -> DeliveryProblem.FreeAbove
                    "busyamount" -> DeliveryProblem.BusyAmount
                    "weekenddays" -> DeliveryProblem.WeekendDays
                    "pickupordelivery" -> DeliveryProblem.PickupOrDelivery
                    else -> DeliveryProblem.Fee
                }
                else -> if (loading) DeliveryProblem.Load else DeliveryProblem.Server
            }
            else -> if (loading) DeliveryProblem.Load else DeliveryProblem.Server
        }
    }
}
