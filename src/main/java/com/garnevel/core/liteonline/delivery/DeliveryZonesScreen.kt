/*
 * Renders the delivery-zones screen, switching between a list of editable radius bands (with an
 * optional map preview) and an edit form for one band, based on the remembered `editing` index.
 * The list, form and bottom buttons all work on `zones`, the editable subset of `state.zones`.
 * Every change to that subset goes through `replaceZones`, which re-chains the inner radii and
 * appends the non-editable zones before passing the whole list to `model.setZones`. Only the Save
 * button sends changes on, through `model.save`.
 */
package com.garnevel.core.liteonline.delivery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.litemap.ZoneRing
import com.garnevel.core.litemap.ZonesMap
import com.garnevel.core.liteonline.LocalOnlineColors
import com.garnevel.core.liteonline.OnlineButton
import com.garnevel.core.liteonline.OnlineButtonKind
import com.garnevel.core.liteonline.OnlineChip
import com.garnevel.core.liteonline.OnlineType
import com.garnevel.core.liteonline.R
import stubs.maps.NativeMap
import stubs.maps.ZonesMapStandIn

import java.math.BigDecimal

// Delivery zones: the list of radius bands with a map preview, and the edit form for one zone.
@Composable
fun ZonesPage(state: DeliveryUiState, model: DeliveryViewModel) {
    // Nothing is drawn until the view data is present.
    val view = state.view ?: return
    val o = LocalOnlineColors.current
    val fieldColors = OutlinedTextFieldDefaults.colors(
        cursorColor = o.primary,
        focusedBorderColor = o.primary,
        focusedLabelColor = o.primaryDark,
    )
    // Holds an index into the filtered `zones` list, not into `state.zones`; null means the list
    // is shown instead of the form.
    val editing = remember { mutableStateOf<Int?>(null) }
    val zones = state.zones.filter { it.editable }
    // Null whenever the index is out of range, so the form body below is skipped rather than
    // crashing.
    val row = editing.value?.let { zones.getOrNull(it) }

    // Edit-form state, seeded when the editing row changes.
    val nameText = remember(editing.value) { mutableStateOf(row?.name ?: "") }
    // Keyed on the editing index, so opening a different row reseeds every field from that row.
    val radiusText = remember(editing.value) { mutableStateOf(row?.radiusKm?.let(DeliveryFormat::plain) ?: "") }
    val feeText = remember(editing.value) { mutableStateOf(row?.fee?.let(DeliveryFormat::plain) ?: "") }
    // Rider-only leaves only the rider chip on, "Shop" leaves only the shop chip on, and "Both" or
    // no row leaves both on.
    val chipOn = remember(editing.value) { mutableStateOf(row?.who != "KhaiRider") }
    val riderOn = remember(editing.value) { mutableStateOf(row?.who != "Shop") }

    val fee = feeText.value.toBigDecimalOrNull()
    val radius = radiusText.value.toBigDecimalOrNull()
    // Done needs a radius above the zone's inner edge, at most 10, and below the next zone's
    // radius unless this is the last zone, plus a fee from 0 to 1000. Example: with zones 0-2 and
    // 2-5, editing the first zone allows 3 but rejects 5. The `!!` cannot fail because `row !=
    // null` implies an index.
    val canDone = row != null && radius != null && radius > row.innerKm && radius <= BigDecimal.TEN &&
            (editing.value == zones.lastIndex || radius < zones[editing.value!! + 1].radiusKm) &&
            fee != null && fee.signum() >= 0 && fee <= BigDecimal(1000)

    // Changing the index recomposes the whole scaffold from scratch instead of reusing the
    // previous mode's content.
    key(editing.value) {
        DeliveryScaffold(
            title = if (editing.value == null) stringResource(R.string.ldz_zones)
            else nameText.value.ifBlank { stringResource(R.string.ldz_zone_number, editing.value!! + 1) },
            onBack = { if (editing.value != null) editing.value = null else model.back() },
            bottomBar = {
                editing.value?.let { idx ->
                    OnlineButton(text = stringResource(R.string.ldz_remove), kind = OnlineButtonKind.Line,
                        onClick = { replaceZones(model, state, zones.filterIndexed { i, _ -> i != idx }); editing.value = null })
                }
                if (editing.value != null) {
                    // The `!!` values are non-null because the button is enabled only when
                    // `canDone` holds. A zero fee or rider off stores "Shop". A positive fee with
                    // rider on stores "Both" when the shop chip is also on, otherwise rider-only.
                    // Removal and done both pass through `replaceZones`, so a removed middle zone
                    // widens the next one: removing 2-5 from 0-2, 2-5, 5-8 gives 0-2, 2-8.
                    OnlineButton(text = stringResource(R.string.ldz_done), onClick = {
                        replaceZones(model, state, zones.mapIndexed { i, z ->
                            if (i == editing.value) z.copy(name = nameText.value, radiusKm = radius!!, fee = fee!!,
                                who = if (fee.signum() != 0 && riderOn.value) {
                                    if (chipOn.value) "Both" else "KhaiRider"
                                } else "Shop") else z
                        })
                        editing.value = null
                    }, enabled = canDone)
                } else {
                    // Disabled and shown busy while a save is in progress, which prevents double
                    // submission.
                    OnlineButton(text = stringResource(R.string.ldz_save), onClick = model::save,
                        enabled = !state.saving, busy = state.saving)
                }
            },
        ) {
            if (editing.value == null) {
                // The map needs both coordinates; with either missing, neither panel appears.
                if (view.latitude != null && view.longitude != null && !NativeMap.available) {
                    // Where MapLibre's native map can't run, a plain panel names what it would show.
                    ZonesMapStandIn(stringResource(R.string.ldz_zones), Modifier.fillMaxWidth().height(220.dp))
                } else if (view.latitude != null && view.longitude != null) {
                    ZonesMap(
                        latitude = view.latitude,
                        longitude = view.longitude,
                        rings = zones.mapIndexed { i, z -> ZoneRing(z.radiusKm.toDouble() / view.roadFactor, zoneColors[i % zoneColors.size]) },
                        ringColor = o.ink,
                        description = stringResource(R.string.ldz_zones),
                        attribution = "OpenStreetMap",
                        modifier = Modifier.fillMaxWidth().height(220.dp),
                    )
                }
                // Tapping a row opens its form; test tags count from 1.
                zones.forEachIndexed { i, z ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { editing.value = i }
                            .testTag("zoneRow${i + 1}").padding(horizontal = 6.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(Modifier.padding(top = 4.dp).size(12.dp).background(zoneColors[i % zoneColors.size], CircleShape))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(z.name.ifBlank { stringResource(R.string.ldz_zone_number, i + 1) }, style = OnlineType.rowTitle, color = o.ink)
                            // Trailing zeros are stripped but printed plainly, so 2.50 shows as
                            // 2.5 and 10 shows as 10, not 1E+1.
                            Text(
                                "${z.innerKm.stripTrailingZeros().toPlainString()} - ${z.radiusKm.stripTrailingZeros().toPlainString()} km",
                                style = OnlineType.rowSub, color = o.ink2,
                            )
                            Text(
                                whoText(z.who),
                                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(o.tint).padding(horizontal = 9.dp, vertical = 4.dp),
                                style = OnlineType.rowSub, color = o.primaryDark,
                            )
                        }
                        // Uses `signum`, so a stored 0.00 still shows the free label.
                        Text(
                            if (z.fee.signum() == 0) stringResource(R.string.ldz_free) else DeliveryFormat.money(z.fee, view.currency),
                            color = o.primaryDark, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                        )
                    }
                }
                // The new zone starts at the last outer radius and spans 1 km, capped at 10.
                // Example: last 9.5 gives 9.5-10, while a last radius of 10 adds nothing. The new
                // zone's index equals the old list size, so setting `editing` to it opens the
                // appended zone.
                if (zones.size < view.maxZones) {
                    OnlineButton(text = stringResource(R.string.ldz_add), kind = OnlineButtonKind.Line, onClick = {
                        val last = zones.lastOrNull()?.radiusKm ?: BigDecimal.ZERO
                        if (last < BigDecimal.TEN) {
                            replaceZones(model, state, zones + DeliveryZoneRow(
                                innerKm = last,
                                radiusKm = last.add(BigDecimal.ONE).min(BigDecimal.TEN),
                            ))
                            editing.value = zones.size
                        }
                    })
                }
                // Zones that can't be edited here are listed read-only.
                state.zones.filter { !it.editable }.forEach { z ->
                    Text(z.name, color = o.ink)
                    Text(stringResource(R.string.ldz_web), color = o.ink2)
                }
            } else if (row != null) {
                // Names are cut to 100 characters as they are typed.
                OutlinedTextField(
                    value = nameText.value, onValueChange = { nameText.value = it.take(100) },
                    modifier = Modifier.fillMaxWidth(), colors = fieldColors,
                    label = { Text(stringResource(R.string.ldz_name)) },
                )
                // Any text is accepted here; `canDone` rejects radii that do not parse or are out
                // of range.
                OutlinedTextField(
                    value = radiusText.value, onValueChange = { radiusText.value = it },
                    modifier = Modifier.fillMaxWidth(), colors = fieldColors,
                    label = { Text(stringResource(R.string.ldz_to)) },
                )
                // Five presets are chunked into rows of three and two. A chip is selected by
                // numeric comparison, so typing 20.0 still selects 20.
                val quick = if (DeliveryRules.isThailand(view.country)) listOf(0, 20, 30, 50, 100) else listOf(0, 2, 3, 5, 10)
                quick.chunked(3).forEach { row3 ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row3.forEach { n ->
                            val label = if (n == 0) stringResource(R.string.ldz_free) else DeliveryFormat.money(BigDecimal(n), view.currency)
                            // Choosing the free preset forces shop-only delivery, the same rule
                            // applied to typed input below.
                            OnlineChip(text = label, selected = fee != null && fee.compareTo(BigDecimal(n)) == 0, modifier = Modifier.weight(1f),
                                onClick = {
                                    feeText.value = n.toString()
                                    if (n == 0) { chipOn.value = true; riderOn.value = false }
                                }, mono = n != 0)
                        }
                    }
                }
                // A typed value equal to zero, such as 0 or 0.00, switches to shop-only, as the
                // free chip does.
                OutlinedTextField(
                    value = feeText.value, onValueChange = {
                        feeText.value = it
                        val typed = it.toBigDecimalOrNull()
                        if (typed != null && typed.signum() == 0) { chipOn.value = true; riderOn.value = false }
                    },
                    modifier = Modifier.fillMaxWidth(), colors = fieldColors,
                    label = { Text(stringResource(R.string.ldz_fee)) },
                )
                Text(stringResource(R.string.ldz_who), color = o.ink)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shop can only be turned off while rider is on, and rider only while shop is
                    // on, so at least one chip always stays selected.
                    OnlineChip(
                        text = stringResource(R.string.ldz_shop), selected = chipOn.value, modifier = Modifier.weight(1f),
                        onClick = { if (riderOn.value) chipOn.value = !chipOn.value },
                    )
                    // The rider chip toggles only with a positive fee, so a free zone cannot
                    // become rider-only.
                    OnlineChip(
                        text = "KhaiRider", selected = riderOn.value, modifier = Modifier.weight(1f),
                        onClick = { if (fee != null && fee.signum() == 1 && chipOn.value) riderOn.value = !riderOn.value },
                    )
                }
                // Subsidy note when the fee is below the rider minimum.
                if (riderOn.value && fee != null && fee < view.riderFloor) {
                    Text(
                        stringResource(R.string.ldz_subsidy, DeliveryFormat.sign(view.currency), DeliveryFormat.fixed(view.riderFloor.subtract(fee))),
                        color = o.ink2,
                    )
                }
            }
            // Shown in both list and form modes whenever the state carries a problem.
            if (state.problem != null) {
                Text(stringResource(R.string.ldz_error), color = o.ink)
            }
        }
    }
}

/**
 * Six colours shared by map rings and row dots; the seventh zone reuses the first colour.
 */
private val zoneColors = listOf(
    Color(0xFF347B66), Color(0xFF4178A0), Color(0xFFA36A28),
    Color(0xFFA83630), Color(0xFF8056A3), Color(0xFF53646B),
)

/**
 * Any value other than "Shop" or "Both" falls back to the rider label.
 */
@Composable
private fun whoText(who: String): String =
    when (who) { "Shop" -> stringResource(R.string.ldz_shop); "Both" -> stringResource(R.string.ldz_both); else -> "KhaiRider" }

/**
 * Incoming `innerKm` values are ignored: each inner edge is recomputed from the previous zone's
 * outer radius, so radii 2, 5, 8 get inner edges 0, 2, 5.
 */
private fun replaceZones(model: DeliveryViewModel, state: DeliveryUiState, inner: List<DeliveryZoneRow>) {
    // Rebuild the radius chain: each zone starts where the previous one ends.
    var prev = BigDecimal.ZERO
    // `also` updates `prev` only after the copy, so each zone takes the previous radius, not its
    // own.
    val rebuilt = inner.map { z -> z.copy(innerKm = prev).also { prev = z.radiusKm } }
    // Non-editable zones always come after the editable ones and are not re-chained.
    model.setZones(rebuilt + state.zones.filter { !it.editable })
}
