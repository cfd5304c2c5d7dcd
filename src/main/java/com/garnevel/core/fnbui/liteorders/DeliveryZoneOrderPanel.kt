/*
 * Shows a delivery order's zone, address, items and fees, and lets staff accept it, optionally
 * with a changed delivery fee. DeliveryZoneOrderPanel loads pricing from the hub once per order id
 * and draws a small zone map that opens a full-screen interactive copy. A bottom sheet lets a zone
 * chip or typed value set the fee and a reason be picked, then one accept button per delivering
 * party sends overrides to hub.acceptDelivery. DeliveryZoneAcceptButtons is the simpler accept
 * path that sends only who delivers. State remembered with order.id as key resets whenever a
 * different order is shown.
 */
package com.garnevel.core.fnbui.liteorders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.garnevel.core.fnbui.R
import com.garnevel.core.litemap.ZoneRing
import com.garnevel.core.litemap.ZonesMap
import com.garnevel.core.liteonline.delivery.DeliveryFormat
import com.garnevel.core.liteonline.delivery.DeliveryPricingView

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Pricing, the fee text and the selected zone reset for each order id, while the full-map flag,
 * reason and reason text are not keyed and carry over to the next order shown.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun DeliveryZoneOrderPanel(
    hub: LiteFnbOrdersHub,
    order: LiteAppOrder,
    readyIn: Int,
    busy: Boolean,
    canAccept: Boolean,
    notice: String?,
) {
    // Stays null until the effect below finishes, so the map draws nothing, no zone chips appear
    // and the currency falls back to MYR until then.
    var pricing by remember(order.id) { mutableStateOf<DeliveryPricingView?>(null) }
    // Runs in a coroutine scoped to this order id and runs again when the id changes.
    LaunchedEffect(order.id) { pricing = hub.deliveryZones() }
    var changeOpen by remember(order.id) { mutableStateOf(false) }
    var fullMap by remember { mutableStateOf(false) }
    // Starts from order.deliveryFee, then order.order.deliveryCharges, then zero; toPlainString
    // keeps a value such as 5.00 as "5.00" rather than exponent notation.
    var newFee by remember(order.id) {
        mutableStateOf((order.deliveryFee ?: order.order.deliveryCharges ?: BigDecimal.ZERO).toPlainString())
    }
    var selectedZone by remember(order.id) { mutableStateOf<String?>(null) }
    var selectedReason by remember { mutableStateOf("RoadLonger") }
    var otherReason by remember { mutableStateOf("") }
    // Ring colours are picked by zone index modulo six, so a seventh editable zone reuses the
    // first colour.
    val scheme = listOf(
        Color(0xFF347B66), Color(0xFF4178A0), Color(0xFFA36A28), Color(0xFFA83630), Color(0xFF8056A3), Color(0xFF53646B))
    // A local val gives the nested map function and the sheet a stable value to null-check.
    val pricingView = pricing

    // Draws nothing when the pricing view or its coordinates are missing.
    @Composable
    fun map(modifier: Modifier, interactive: Boolean) {
        if (pricingView?.latitude == null || pricingView.longitude == null) return
        val center = pricingView.latitude!! to pricingView.longitude!!
        // Only editable zones get rings, in the same order as the zone chips in the sheet. Each
        // radius is divided by roadFactor, so a 5 km zone with roadFactor 1.25 draws a 4 km ring.
        val rings = (pricingView.zones.filter { it.editable })
            .mapIndexed { index, zone ->
                ZoneRing(zone.radiusKm.toDouble() / pricingView.roadFactor, scheme[index % scheme.size])
            }
        // The delivery point is passed as nullable latitude and longitude taken from the order.
        ZonesMap(
            center.first,
            center.second,
            rings,
            Color(0xFFA83630),
            stringResource(R.string.lz_zone_map),
            "OpenStreetMap",
            modifier,
            order.order.deliveryLatitude?.toDouble(),
            order.order.deliveryLongitude?.toDouble(),
            interactive
        )
    }

    // The preview is 180dp tall, and the transparent box on top takes every tap, so the small map
    // never pans and any tap opens the full map.
    Box(Modifier.fillMaxWidth().height(180.dp)) {
        map(Modifier.fillMaxSize(), false)
        Box(Modifier.fillMaxSize().clickable { fullMap = true }.testTag("zoneMapExpand"))
    }
    DropPointActions(order.order)
    if (fullMap) {
        // Turning off the platform default width lets the dialog's surface fill the whole screen.
        Dialog(onDismissRequest = { fullMap = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) {
                Column {
                    TextButton(onClick = { fullMap = false }) { Icon(Icons.Default.Close, null) }
                    map(Modifier.fillMaxSize(), true)
                }
            }
        }
    }

    // Distance is rounded half up to one decimal, so 3.45 shows as 3.5.
    order.distanceKm?.let { Text(stringResource(R.string.lz_about_km, it.setScale(1, RoundingMode.HALF_UP).toPlainString())) }
    Text(order.order.deliveryAddressText)
    order.order.specialRequest?.takeIf { it.isNotBlank() }?.let { Text(it) }
    order.order.deliveryNotes?.takeIf { it.isNotBlank() }?.let { Text(it) }
    order.order.items.forEach { line ->
        Text(LiteFnbOrderLogic.lineSummary(line))
    }
    // Each line adds subTotalAfterTax when it is positive, else subtotal. For lines (12.60, 10.00)
    // and (0, 8.00) this gives 12.60 + 8.00 = 20.60.
    val foodTotal = order.order.items.fold(BigDecimal.ZERO) { sum, line ->
        sum + (line.subTotalAfterTax.takeIf { it.signum() > 0 } ?: line.subtotal)
    }
    val currency = pricingView?.currency ?: "MYR"
    Text(stringResource(R.string.lz_food_total, DeliveryFormat.money(foodTotal, currency)), fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
    // The separator is added only when a zone name was already written, so a fee alone shows
    // without a leading dash.
    Text(buildAnnotatedString {
        order.zoneName?.let { append(it) }
        order.deliveryFee?.let { fee ->
            if (length > 0) append(" - ")
            withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(DeliveryFormat.money(fee, currency)) }
        }
    }, color = Color(0xFF211A19))

    // The hub notice is cleared before toggling, so an old notice is not shown when the sheet
    // opens or closes.
    TextButton(
        onClick = {
            hub.clearNotice()
            changeOpen = !changeOpen
        },
        enabled = !busy
    ) { Text(stringResource(R.string.lz_change_fee)) }

    // Who delivers comes from the selected zone, then from the order, then from khaiSelfDelivery
    // (Shop when true, KhaiRider when false). The value "Both" later yields two accept buttons.
    val displayWho = pricingView?.zones?.firstOrNull { it.id == selectedZone }?.who
        ?: order.deliveryWho ?: if (order.order.khaiSelfDelivery) "Shop" else "KhaiRider"
    if (changeOpen) {
        // The sheet opens fully expanded, with no half-open state.
        val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { if (!busy) changeOpen = false },
            sheetState = state,
            containerColor = Color(0xFFFFF5F2)
        ) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(stringResource(R.string.lz_change_fee), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Notice(notice)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), maxItemsInEachRow = 3) {
                    // Unnamed zones are labelled by their 1-based position among editable zones.
                    // Tapping a chip overwrites any typed fee with that zone's fee.
                    pricingView?.zones?.filter { it.editable }?.forEachIndexed { index, zone ->
                        val label = zone.name.ifBlank { stringResource(R.string.lz_zone_number, index + 1) }
                        val feeText = if (zone.fee.signum() == 0) stringResource(R.string.lz_free) else DeliveryFormat.money(zone.fee, pricingView.currency)
                        FilterChip(
                            selected = selectedZone == zone.id,
                            onClick = {
                                selectedZone = zone.id
                                newFee = zone.fee.toPlainString()
                            },
                            label = { Text("$label: $feeText", fontFamily = FontFamily.Monospace) },
                            colors = zoneChipColors(),
                            border = BorderStroke(1.dp, Color(0xFFA83630))
                        )
                    }
                }
                // The field takes any text; it is parsed and checked only when the buttons and
                // hint below are built.
                OutlinedTextField(newFee, { newFee = it }, label = { Text(stringResource(R.string.lz_new_fee)) }, modifier = Modifier.fillMaxWidth())
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("RoadLonger" to R.string.lz_road, "PinWrong" to R.string.lz_pin, "Other" to R.string.lz_other)
                        .forEach { (code, label) ->
                            FilterChip(selectedReason == code, { selectedReason = code }, label = { Text(stringResource(label)) },
                                colors = zoneChipColors(),
                                border = BorderStroke(1.dp, Color(0xFFA83630)))
                        }
                }
                // Free-text reasons are cut to 200 characters as they are typed.
                if (selectedReason == "Other") OutlinedTextField(otherReason, { otherReason = it.take(200) }, label = { Text(stringResource(R.string.lz_reason)) }, modifier = Modifier)
                // Text that does not parse counts as zero. A fee equal to the current one, or to
                // zero when there is no current fee, shows the lower message.
                val fee = newFee.toBigDecimalOrNull() ?: BigDecimal.ZERO
                Text(stringResource(if (fee > (order.deliveryFee ?: BigDecimal.ZERO)) R.string.lz_higher else R.string.lz_lower))
                if (canAccept) {
                    // When who delivers is "Both", Shop and KhaiRider each get a button. Otherwise
                    // only the one resolved value gets a button.
                    val choices = if (displayWho == "Both") listOf("Shop", "KhaiRider") else listOf(displayWho)
                    choices.forEach { choice ->
                        val feeValue = newFee.toBigDecimalOrNull()
                        // A zero fee is only allowed when the shop delivers itself.
                        val shopFreeAllowed = feeValue?.signum() == 0 && choice == "Shop"
                        // While the sheet is open, the fee must parse and lie between 0 and 1000
                        // inclusive. A zero fee enables only the Shop button, and the reason Other
                        // needs non-blank text. For example, "0" enables Shop but not KhaiRider,
                        // and "1000.01" enables neither.
                        val enabled = !busy && (!changeOpen || feeValue != null && feeValue >= BigDecimal.ZERO && feeValue <= BigDecimal(1000) &&
                            (feeValue.signum() != 0 || shopFreeAllowed) &&
                            (selectedReason != "Other" || otherReason.isNotBlank()))
                        // The label shows the typed fee, or zero when it does not parse.
                        val label = stringResource(R.string.lz_accept_fee, DeliveryFormat.money(newFee.toBigDecimalOrNull() ?: BigDecimal.ZERO, currency)) +
                            " - " + stringResource(if (choice == "Shop") R.string.lz_shop else R.string.lz_rider)
                        // DeliveredBy is always sent. With the sheet open, Fee, Reason and
                        // ReasonText are added, with ReasonText added even when empty, and ZoneId
                        // is added only after a chip was tapped.
                        val acceptChoice = {
                            val overrides = mutableMapOf<String, Any>("DeliveredBy" to choice)
                            if (changeOpen) {
                                // This runs only from an enabled button, and an enabled button
                                // requires newFee to parse.
                                overrides += "Fee" to BigDecimal(newFee)
                                overrides += "Reason" to selectedReason
                                overrides += "ReasonText" to otherReason
                                selectedZone?.let { overrides += "ZoneId" to it }
                            }
                            hub.acceptDelivery(order, readyIn, overrides)
                        }
                        // Shop gets the filled button and the rider choice the outlined one.
                        if (choice == "Shop") Button(acceptChoice, Modifier.fillMaxWidth(), enabled, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFA83630))) { Text(label) }
                        else OutlinedButton(acceptChoice, Modifier.fillMaxWidth(), enabled) { Text(label) }
                    }
                }
            }
        }
    }
}

/**
 * Shared by the zone chips and the reason chips.
 */
@Composable
private fun zoneChipColors() = FilterChipDefaults.filterChipColors(
    containerColor = Color.White,
    selectedContainerColor = Color(0xFFFED9D4),
    selectedLabelColor = Color(0xFF8F3831)
)

/**
 * Accepts an order with the current delivery party and no fee change, sending only DeliveredBy.
 */
@Composable
fun DeliveryZoneAcceptButtons(
    hub: LiteFnbOrdersHub,
    order: LiteAppOrder,
    readyIn: Int,
    busy: Boolean
) {
    // When deliveryWho is null the order is treated as Shop delivery, and "Both" gives one button
    // per party.
    val choices = if (order.deliveryWho == "Both") listOf("Shop", "KhaiRider") else listOf(order.deliveryWho ?: "Shop")
    choices.forEach { choice ->
        val label = stringResource(if (choice == "Shop") R.string.lz_accept_shop else R.string.lz_accept_rider)
        val accept = {
            hub.acceptDelivery(order, readyIn, mapOf("DeliveredBy" to choice))
        }
        // A 999dp corner radius is larger than half of any button height here, so both buttons
        // draw as pills.
        val shape = RoundedCornerShape(999.dp)
        if (choice == "Shop") Button(accept, Modifier.fillMaxWidth().heightIn(52.dp), !busy, shape = shape, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFA83630))) {
            Text(label, fontWeight = FontWeight.Bold)
        } else OutlinedButton(accept, Modifier.fillMaxWidth().heightIn(52.dp), !busy, shape = shape, border = BorderStroke(1.dp, Color(0xFFA83630))) {
            Text(label, color = Color(0xFF8F3831), fontWeight = FontWeight.Bold)
        }
    }
}
