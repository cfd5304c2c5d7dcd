/*
 * Draws the delivery settings from one shared state: the model is fetched once, its state flow is
 * collected, and `state.page` picks which page is drawn. The hub reads the loaded
 * `DeliveryPricingView` and opens pages through `model.open`. Each edit page reads draft values
 * from `DeliveryUiState` and sends every change back to the model. Nothing is written until the
 * save button calls `model.save`. Back goes through `model.back()`, which returns false only when
 * there is no page left to leave, and at that point the screen closes. All pieces read their
 * colours from `LocalOnlineColors`, which is provided once at the top with `brand`.
 */
package com.garnevel.core.liteonline.delivery

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garnevel.core.liteonline.LiteOnlineColors
import com.garnevel.core.liteonline.LocalOnlineColors
import com.garnevel.core.liteonline.OnlineButton
import com.garnevel.core.liteonline.OnlineButtonKind
import com.garnevel.core.liteonline.OnlineCard
import com.garnevel.core.liteonline.OnlineChip
import com.garnevel.core.liteonline.OnlineError
import com.garnevel.core.liteonline.OnlineRow
import com.garnevel.core.liteonline.OnlineSwitch
import com.garnevel.core.liteonline.OnlineType
import com.garnevel.core.liteonline.R
import com.garnevel.core.liteonline.RowDivider
import com.garnevel.core.liteonline.Tag
import com.garnevel.core.liteonline.tag
import java.math.BigDecimal

/**
 * The delivery settings: a hub of rows (how far, the fee, free delivery, busy-time extras,
 * zones, the shop's pin) and one page for each. Rows the back office has locked show why and
 * link there through [onOpenBackOffice], which gets the page's back-office path.
 */
@Composable
fun LiteDeliveryScreen(
    pricing: DeliveryPricingClient,
    onClose: () -> Unit,
    onOpenBackOffice: (String) -> Unit,
    brand: LiteOnlineColors,
    deviceName: String?,
    locationClient: ShopLocationClient,
) {
    // `viewModel` with an initializer builds the holder only when the ViewModelStoreOwner has
    // none, so the same model survives recomposition and configuration changes. A different
    // `pricing` passed on a later composition is ignored.
    val model = viewModel { DeliveryHolder(pricing) }.vm
    // The state is collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the page below.
    val state by model.state.collectAsStateWithLifecycle()
    // The effect is keyed on the model, so the load runs once for that model and not on every
    // recomposition. The action object is built and then invoked at once.
    LaunchedEffect(model) { DeliveryLoadAction(model)() }
    // Back leaves a page for the hub first; from the hub it closes the screen.
    BackHandler { if (!model.back()) onClose() }
    // Every Online* piece below reads `LocalOnlineColors.current`, so this one provider recolours
    // the whole screen.
    CompositionLocalProvider(LocalOnlineColors provides brand) {
        // Any page not named here, meaning Radius, Fee, Free and Busy, falls to `EditPage`, which
        // switches on the page again.
        when (state.page) {
            DeliveryPage.Hub -> HubPage(state, model, deviceName, onClose, onOpenBackOffice)
            DeliveryPage.Zones -> ZonesPage(state, model)
            // The pin page has its own client. Its back button only returns to the hub and does
            // not reload.
            DeliveryPage.Location -> ShopLocationPage(
                client = locationClient,
                onBack = { model.back() },
                // The tariff carries the pin, so it is read again once the pin is saved.
                onSaved = { model.back(); model.load() },
                deviceName = deviceName,
            )
            else -> EditPage(state, model, deviceName)
        }
    }
}

/**
 * Layout from top to bottom: an optional error, then either a spinner or the rows, then the
 * back-office link when the tariff is locked.
 */
@Composable
private fun HubPage(
    state: DeliveryUiState,
    model: DeliveryViewModel,
    deviceName: String?,
    onClose: () -> Unit,
    onOpenBackOffice: (String) -> Unit,
) {
    val o = LocalOnlineColors.current
    DeliveryScaffold(stringResource(R.string.ldc_title), onClose, deviceName) {
        // A retry is offered only while no view has loaded. Once a view exists, later errors such
        // as a failed switch show without a retry, because the data is already on screen.
        state.problem?.let {
            OnlineError(
                message = problemText(it),
                modifier = Modifier.tag("deliveryError"),
                retry = if (state.view == null) stringResource(R.string.ldc_retry) to DeliveryLoadAction(model) else null,
            )
        }
        val view = state.view
        // With no view yet, the spinner shows only if there is no problem, so a failed first load
        // shows just the error and its retry.
        if (view == null) {
            if (state.problem == null) {
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = o.primary)
                }
            }
            // Stops the scaffold content here, so no row ever reads a null view.
            return@DeliveryScaffold
        }
        // The on/off switch is only offered when the tariff says where delivery stands.
        view.deliveryEnabled?.let { on ->
            OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
                // The subtitle follows the current value: the switch note when delivery is on, and
                // the off note when it is off.
                OnlineRow(
                    title = stringResource(R.string.ldc_title),
                    subtitle = stringResource(if (on) R.string.ldc_switch_sub else R.string.ldc_off_note),
                    modifier = Modifier.tag("deliverySwitchRow"),
                    trailing = {
                        OnlineSwitch(
                            checked = on,
                            onCheckedChange = { model.setDeliveryEnabled(it) },
                            contentDescription = stringResource(R.string.ldc_title),
                            modifier = Modifier.tag("deliverySwitch"),
                            busy = state.switching,
                        )
                    },
                )
            }
        }
        // Each of the four fee rows goes through `HubRow`, which lets the tariff lock it
        // individually. The zones and pin rows are always clickable.
        OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
            // The subtitle is the whole number of km, for example maxKm 5 gives "5 km".
            HubRow(view, DeliveryRow.Radius, stringResource(R.string.ldc_how_far), "${view.maxKm} km", "deliveryRadius") {
                model.open(DeliveryPage.Radius)
            }
            RowDivider()
            // For example, base 5.00 for 3 km plus 1.50 per km gives "money(5.00) / 3 km +
            // money(1.50) / km". With a zero per-km price it gives only "money(5.00)".
            HubRow(view, DeliveryRow.Fee, stringResource(R.string.ldc_fee), feeLine(view.fee, view.currency), "deliveryFee") {
                model.open(DeliveryPage.Fee)
            }
            RowDivider()
            HubRow(view, DeliveryRow.Free, stringResource(R.string.ldc_free), freeLine(view), "deliveryFree") {
                model.open(DeliveryPage.Free)
            }
            RowDivider()
            HubRow(view, DeliveryRow.Busy, stringResource(R.string.ldc_busy), busyLine(view), "deliveryBusy") {
                model.open(DeliveryPage.Busy)
            }
            // The zones row appears only when the tariff allows at least one zone. Its subtitle is
            // the number of zones already set.
            if (view.maxZones > 0) {
                RowDivider()
                OnlineRow(
                    title = stringResource(R.string.ldz_zones),
                    subtitle = view.zones.size.toString(),
                    modifier = Modifier.tag("deliveryZones"),
                    onClick = { model.open(DeliveryPage.Zones) },
                )
            }
            RowDivider()
            // Both coordinates must be present to show the pin, printed to five decimals. If
            // either one is null, the missing-pin text shows.
            OnlineRow(
                title = stringResource(R.string.lsl_title),
                subtitle = if (view.latitude != null && view.longitude != null) {
                    "%.5f, %.5f".format(view.latitude, view.longitude)
                } else {
                    stringResource(R.string.lsl_err_missing)
                },
                modifier = Modifier.tag("deliveryLocation"),
                onClick = { model.open(DeliveryPage.Location) },
            )
        }
        // For a locked tariff, the back office's reason (if given) is worded by `reasonText`, and
        // the button hands `backOfficePath` to the caller.
        if (view.readOnly) {
            view.reason?.let { Text(reasonText(it), color = o.ink2, style = OnlineType.rowSub) }
            OnlineButton(
                text = stringResource(R.string.ldc_open_in_back_office),
                onClick = { onOpenBackOffice(view.backOfficePath) },
                modifier = Modifier.tag("deliveryBackOffice"),
                kind = OnlineButtonKind.Line,
            )
        }
    }
}

/** A hub row that opens its page, or shows why the back office keeps it. */
@Composable
private fun HubRow(
    view: DeliveryPricingView,
    row: DeliveryRow,
    title: String,
    subtitle: String,
    tag: String,
    onOpen: () -> Unit,
) {
    val o = LocalOnlineColors.current
    // `row` decides per row whether it may be edited. A locked row gets no click handler, so it
    // cannot open its page, and it shows the back-office tag instead.
    val access = view.row(row)
    OnlineRow(
        title = title,
        subtitle = subtitle,
        modifier = Modifier.tag(tag),
        onClick = if (access.editable) onOpen else null,
        trailing = if (access.editable) null else {
            { Tag(stringResource(R.string.ldc_set_in_back_office), o.warnBg, o.warnInk) }
        },
    )
}

/** The radius, fee, free-delivery and busy-time pages, each saved with one button. */
@Composable
private fun EditPage(state: DeliveryUiState, model: DeliveryViewModel, deviceName: String?) {
    // Without a loaded view there is nothing to edit, so the page draws nothing.
    val view = state.view ?: return
    // Only Busy, or any page outside the three named here, reaches the busy title.
    val title = when (state.page) {
        DeliveryPage.Radius -> R.string.ldc_radius_title
        DeliveryPage.Fee -> R.string.ldc_fee
        DeliveryPage.Free -> R.string.ldc_free
        else -> R.string.ldc_busy
    }
    // The top-bar back steps out through the model. The bottom bar keeps the error and the save
    // button visible below the page content.
    DeliveryScaffold(
        stringResource(title),
        { model.back() },
        deviceName,
        bottomBar = {
            state.problem?.let { OnlineError(problemText(it), Modifier.tag("deliveryError")) }
            OnlineButton(
                text = stringResource(R.string.ldc_save),
                onClick = model::save,
                modifier = Modifier.tag("deliverySave"),
                busy = state.saving,
            )
        },
    ) {
        // Uses the same page-to-content mapping as the title above, so the two must change
        // together.
        when (state.page) {
            DeliveryPage.Radius -> RadiusPage(state, view, model)
            DeliveryPage.Fee -> FeePage(state, view, model)
            DeliveryPage.Free -> FreePage(state, view, model)
            else -> BusyPage(state, view, model)
        }
    }
}

@Composable
private fun ColumnScope.RadiusPage(state: DeliveryUiState, view: DeliveryPricingView, model: DeliveryViewModel) {
    val o = LocalOnlineColors.current
    // Offers one chip for each whole km from 1 to `maxKmLimit`, in rows of five. For example, a
    // limit of 12 gives the rows 1–5, 6–10 and 11–12. Chips share each row's width by weight, so
    // the two chips in the last row are wider. A limit below 1 gives no chips.
    Text(stringResource(R.string.ldc_up_to_km), color = o.ink2, style = OnlineType.rowSub)
    (1..view.maxKmLimit).chunked(5).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip whose number equals the draft `state.km` is drawn as selected.
            row.forEach { km ->
                OnlineChip(
                    text = "$km",
                    selected = state.km == km,
                    onClick = { model.setKm(km) },
                    modifier = Modifier.weight(1f).tag("deliveryKm$km"),
                    mono = true,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.FeePage(state: DeliveryUiState, view: DeliveryPricingView, model: DeliveryViewModel) {
    val o = LocalOnlineColors.current
    Text(stringResource(R.string.ldc_preset_sub), color = o.ink2, style = OnlineType.rowSub)
    // Custom is always added last. `distinct` drops the second copy if the tariff already lists
    // Custom, and it keeps the tariff's order.
    val presets = view.presets.map { it.preset } + FeePreset.Custom
    presets.distinct().forEach { preset ->
        val numbers = view.presets.firstOrNull { it.preset == preset }
        OnlineChip(
            text = presetText(preset) + (numbers?.let { " · " + feeLine(it, view.currency) } ?: ""),
            selected = state.preset == preset,
            onClick = { model.pickPreset(preset) },
            modifier = Modifier.fillMaxWidth().tag("deliveryPreset${preset.name}"),
        )
    }
    // The three text fields appear only for Custom. They pass raw strings to the model through
    // action objects, and any parsing happens there.
    if (state.preset == FeePreset.Custom) {
        AmountField(state.customFee, SetCustomFeeAction(model), stringResource(R.string.ldc_custom_fee), "deliveryCustomFee")
        AmountField(state.customKm, SetCustomKmAction(model), stringResource(R.string.ldc_custom_km), "deliveryCustomKm")
        AmountField(state.customPerKm, SetCustomPerKmAction(model), stringResource(R.string.ldc_custom_per_km), "deliveryCustomPerKm")
    }
    // What the customer pays at each distance, for the card as it stands.
    state.draftPreview.forEach { point ->
        Text(
            "${point.km} km  ${DeliveryFormat.money(point.fee, view.currency)}",
            color = o.ink,
            style = OnlineType.mono,
        )
    }
    // `state.belowFloor` adds a warning note and does not disable saving here.
    if (state.belowFloor) {
        Text(stringResource(R.string.ldc_floor_note), color = o.warnInk, style = OnlineType.rowSub, modifier = Modifier.tag("deliveryFloorNote"))
    }
}

@Composable
private fun ColumnScope.FreePage(state: DeliveryUiState, view: DeliveryPricingView, model: DeliveryViewModel) {
    val o = LocalOnlineColors.current
    // `entries` keeps the declaration order, so the chips appear as Off, Above and First order.
    FreeMode.entries.forEach { mode ->
        OnlineChip(
            text = stringResource(
                when (mode) {
                    FreeMode.Off -> R.string.ldc_off
                    FreeMode.Above -> R.string.ldc_free_above
                    FreeMode.FirstOrder -> R.string.ldc_first_order
                },
            ),
            selected = state.freeMode == mode,
            onClick = { model.setFreeMode(mode) },
            modifier = Modifier.fillMaxWidth().tag("deliveryFree${mode.name}"),
        )
    }
    // The basket threshold stepper applies only to the Above mode. Each tap moves the amount
    // through `stepFreeAbove`.
    if (state.freeMode == FreeMode.Above) {
        Text(stringResource(R.string.ldc_basket_from), color = o.ink2, style = OnlineType.rowSub)
        Stepper(
            value = DeliveryFormat.money(state.freeAbove, view.currency),
            onLess = { model.stepFreeAbove(false) },
            onMore = { model.stepFreeAbove(true) },
            tag = "deliveryFreeAbove",
        )
    }
}

@Composable
private fun ColumnScope.BusyPage(state: DeliveryUiState, view: DeliveryPricingView, model: DeliveryViewModel) {
    val o = LocalOnlineColors.current
    OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
        // The peak windows come from the saved view, not the draft. Each one is written as
        // "from-to" and the windows are joined with commas.
        OnlineRow(
            title = stringResource(R.string.ldc_peak_hours),
            subtitle = view.peakWindows.joinToString(", ") { "${it.from}-${it.to}" },
            trailing = {
                OnlineSwitch(state.peak.on, { model.setPeakOn(it) }, stringResource(R.string.ldc_peak_hours), Modifier.tag("deliveryPeak"))
            },
        )
    }
    // The lunch and dinner chips and the surcharge stepper are drawn only while the draft peak
    // switch is on.
    if (state.peak.on) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OnlineChip(stringResource(R.string.ldc_lunch), state.peak.lunch, ToggleLunchAction(model), Modifier.weight(1f).tag("deliveryLunch"))
            OnlineChip(stringResource(R.string.ldc_dinner), state.peak.dinner, ToggleDinnerAction(model), Modifier.weight(1f).tag("deliveryDinner"))
        }
        Stepper(
            value = "+" + DeliveryFormat.money(state.peak.amount, view.currency),
            onLess = { model.stepPeak(false) },
            onMore = { model.stepPeak(true) },
            tag = "deliveryPeakAmount",
        )
    }
    // The subtitle lists the draft's weekend days, so it changes as days are toggled.
    OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
        OnlineRow(
            title = stringResource(R.string.ldc_weekend),
            subtitle = state.weekend.days.joinToString(", "),
            trailing = {
                OnlineSwitch(state.weekend.on, { model.setWeekendOn(it) }, stringResource(R.string.ldc_weekend), Modifier.tag("deliveryWeekend"))
            },
        )
    }
    if (state.weekend.on) {
        // Days are laid out in rows of four, so seven days give Mon–Thu and Fri–Sun. A day is
        // selected if the draft holds the same name in any letter case.
        DAYS.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (day, label) ->
                    OnlineChip(
                        text = stringResource(label),
                        selected = state.weekend.days.any { it.equals(day, ignoreCase = true) },
                        onClick = { model.toggleDay(day) },
                        modifier = Modifier.weight(1f).tag("deliveryDay$day"),
                    )
                }
            }
        }
        Stepper(
            value = "+" + DeliveryFormat.money(state.weekend.amount, view.currency),
            onLess = { model.stepWeekend(false) },
            onMore = { model.stepWeekend(true) },
            tag = "deliveryWeekendAmount",
        )
    }
    // The cap shown under the extras comes from the loaded tariff and cannot be changed on this
    // page.
    Text(stringResource(R.string.ldc_cap) + " " + DeliveryFormat.money(view.cap, view.currency), color = o.ink2, style = OnlineType.rowSub)
}

/** The tariff's day names ([DeliveryRules.DAYS], Monday first) with their labels. */
private val DAYS = DeliveryRules.DAYS.zip(
    listOf(
        R.string.ldc_day_mon, R.string.ldc_day_tue, R.string.ldc_day_wed, R.string.ldc_day_thu,
        R.string.ldc_day_fri, R.string.ldc_day_sat, R.string.ldc_day_sun,
    ),
)

/**
 * Two unselected chips on either side of the value. The chips get the tag plus "Less" or "More",
 * and the value text gets the bare tag.
 */
@Composable
private fun Stepper(value: String, onLess: () -> Unit, onMore: () -> Unit, tag: String) {
    val o = LocalOnlineColors.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OnlineChip(stringResource(R.string.ldc_less), false, onLess, Modifier.weight(1f).tag("${tag}Less"))
        Text(value, color = o.ink, style = OnlineType.mono, modifier = Modifier.padding(horizontal = 6.dp).tag(tag))
        OnlineChip(stringResource(R.string.ldc_more), false, onMore, Modifier.weight(1f).tag("${tag}More"))
    }
}

/**
 * The decimal keyboard is only a hint. Every edit, including non-numeric text, is passed to
 * `onChange` as typed.
 */
@Composable
private fun AmountField(value: String, onChange: (String) -> Unit, label: String, tag: String) {
    val o = LocalOnlineColors.current
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().tag(tag),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = o.primary,
            focusedBorderColor = o.primary,
            focusedLabelColor = o.primaryDark,
        ),
    )
}

/**
 * The `when` has no `else`, so a new preset is a compile error until it is given a label here.
 */
@Composable
private fun presetText(preset: FeePreset): String = stringResource(
    when (preset) {
        FeePreset.Standard -> R.string.ldc_standard
        FeePreset.Cheaper -> R.string.ldc_cheaper
        FeePreset.Flat -> R.string.ldc_flat
        FeePreset.Custom -> R.string.ldc_custom
    },
)

/** A fee card in one line: the base for the first km, then the price of each km after. */
private fun feeLine(fee: FeeNumbers, currency: String): String =
    if (fee.perKmFee.signum() == 0) {
        DeliveryFormat.money(fee.baseFee, currency)
    } else {
        "${DeliveryFormat.money(fee.baseFee, currency)} / ${fee.baseKm} km + ${DeliveryFormat.money(fee.perKmFee, currency)} / km"
    }

@Composable
private fun freeLine(view: DeliveryPricingView): String = when (view.freeMode) {
    FreeMode.Off -> stringResource(R.string.ldc_off)
    // A missing threshold is shown as zero rather than left out.
    FreeMode.Above -> stringResource(R.string.ldc_free_above) + " " + DeliveryFormat.money(view.freeAbove ?: BigDecimal.ZERO, view.currency)
    FreeMode.FirstOrder -> stringResource(R.string.ldc_first_order)
}

@Composable
private fun busyLine(view: DeliveryPricingView): String {
    // Only extras that are switched on get a part. With both off, the line falls back to the
    // nothing-extra text.
    val parts = listOfNotNull(
        view.peak.takeIf { it.on }?.let { stringResource(R.string.ldc_peak_hours) + " +" + DeliveryFormat.money(it.amount, view.currency) },
        view.weekend.takeIf { it.on }?.let { stringResource(R.string.ldc_weekend) + " +" + DeliveryFormat.money(it.amount, view.currency) },
    )
    return if (parts.isEmpty()) stringResource(R.string.ldc_nothing_extra) else parts.joinToString(", ")
}

/** The back office's reason word for a locked row, worded. */
@Composable
private fun reasonText(reason: String): String = when (reason.lowercase()) {
    "zone", "zones" -> stringResource(R.string.ldc_reason_zone)
    "busy" -> stringResource(R.string.ldc_reason_busy)
    "promos", "promo" -> stringResource(R.string.ldc_reason_promos)
    "older" -> stringResource(R.string.ldc_reason_older)
    else -> stringResource(R.string.ldc_some_back_office)
}

/**
 * Covers every problem without an `else`, so a new `DeliveryProblem` must get a message here
 * before the code compiles.
 */
@Composable
private fun problemText(problem: DeliveryProblem): String = stringResource(
    when (problem) {
        DeliveryProblem.Network -> R.string.ldc_err_network
        DeliveryProblem.Server -> R.string.ldc_err_server
        DeliveryProblem.NotDevice -> R.string.ldc_err_not_device
        DeliveryProblem.ReadOnly -> R.string.ldc_err_read_only
        DeliveryProblem.Load -> R.string.ldc_err_load
        DeliveryProblem.MaxKm -> R.string.ldc_err_max_km
        DeliveryProblem.Fee -> R.string.ldc_err_fee
        DeliveryProblem.CustomMissing -> R.string.ldc_err_custom_missing
        DeliveryProblem.PickupOrDelivery -> R.string.ldc_err_pickup_or_delivery
        DeliveryProblem.BelowRiderFloor -> R.string.ldc_err_floor
        DeliveryProblem.Free -> R.string.ldc_err_free
        DeliveryProblem.FreeAbove -> R.string.ldc_err_free_above
        DeliveryProblem.BusyAmount -> R.string.ldc_err_busy_amount
        DeliveryProblem.PeakNoWindow -> R.string.ldc_err_peak_window
        DeliveryProblem.WeekendDays -> R.string.ldc_err_weekend_days
    },
)
