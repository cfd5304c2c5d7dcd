/*
 * Renders the answer screen for an incoming app order and its can't-do sub-step with Jetpack
 * Compose. AppOrderAnswerScreen keeps each line's Have/Out choice in a state map keyed by line id.
 * It passes that map to AppOrderLogic to work out the overall answer, the out count and the have
 * total, and on submit it hands a copy of the map to onAnswer. A boolean flag swaps the whole
 * screen for CantDoPage, whose chosen reason goes to onCantDo. The system back, the page's back
 * arrow and Cancel all clear that flag. While busy is true the submit, can't-do and tell buttons
 * are disabled.
 */
package com.garnevel.retail.lite.apporders.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.theme.slateGrey
import com.garnevel.core.fnbui.liteorders.DropPointActions
import com.garnevel.core.khaimedia.CounterMediaOrder
import com.garnevel.core.khaimedia.CounterOrderTools
import com.garnevel.core.khaimedia.LiteCounterMediaTheme
import com.garnevel.core.khaimedia.MediaApi
import com.garnevel.core.model.KhaiCounter
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.posui.automationId
import com.garnevel.retail.lite.R
import com.garnevel.retail.lite.apporders.AppOrderAnswer
import com.garnevel.retail.lite.apporders.AppOrderLogic
import com.garnevel.retail.lite.apporders.CantReason
import com.garnevel.retail.lite.apporders.LineAnswer
import java.util.UUID

/**
 * Container colour of the tell button on the can't-do page.
 */
private val CantRed = Color(0xFF7A140C)

/**
 * Answer screen for an app order: the line card with **Have / Out** segments, the customer note,
 * optional Khai Delivery tools, "Items you have" totals, and the footer actions. Submit and can't-do
 * are handed to the caller; feedback shows via [notice].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppOrderAnswerScreen(
    order: OrderRequest,
    busy: Boolean,
    notice: String?,
    onAnswer: (Map<UUID, LineAnswer>) -> Unit,
    onCantDo: (CantReason) -> Unit,
    mediaApi: MediaApi? = null,
    onBack: () -> Unit,
) {
    // Keyed on the order id, so a different order starts with an empty map. Entries appear only
    // for lines the user has tapped, and a line with no entry is drawn as Have.
    val answers = remember(order.orderRequestId) { mutableStateMapOf<UUID, LineAnswer>() }
    var cantDo by remember { mutableStateOf(false) }
    // When cantDo is false the handler is disabled, so system back on the main screen goes to
    // outer handlers, not to onBack.
    BackHandler(enabled = cantDo) { cantDo = false }   // back steps out of the can't-do sub-step first
    // Feeds the countdown pill in the top bar.
    val now by rememberNow()

    // Both remember calls sit above this early return, so the answers map stays in composition
    // while the sub-step shows, and leaving it restores the earlier choices.
    if (cantDo) {
        CantDoPage(order, busy, onCantDo) { cantDo = false }
        return
    }

    // All three values are derived again on each recomposition. Reading the snapshot map here
    // makes any tapped change update the button label.
    val answer = AppOrderLogic.answer(order, answers)
    val outCount = AppOrderLogic.outCount(order, answers)
    val rider = AppOrderLogic.firstName(order)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(orderTitle(order), fontWeight = FontWeight.ExtraBold)
                },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.automationId("appOrderAnswerBack")) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    Pill(KhaiCounter.countdown(order.acceptBy, now), Tone.Busy,
                        Modifier.padding(end = 12.dp).automationId("appOrderAnswerTimer"))
                },
            )
        },
        bottomBar = {
            Surface(tonalElevation = 0.dp, shadowElevation = 8.dp, color = Color.White) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shown above the buttons only while notice is non-null.
                    notice?.let { AoInfo(it, Tone.Alert, Modifier.automationId("appOrderNotice")) }
                    // toMap copies the observable state map into a plain map, so the callback gets
                    // a snapshot rather than the live state.
                    Button(onClick = { onAnswer(answers.toMap()) }, enabled = !busy,
                        shape = RoundedCornerShape(999.dp), modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).automationId("appOrderAccept")) {
                        Text(
                            text = when (answer) {
                                // Label follows the derived answer. Propose uses the singular text
                                // when outCount is 1; otherwise, for example with 3 lines out, it
                                // passes both the rider name and 3.
                                AppOrderAnswer.Accept -> stringResource(R.string.ao_accept)
                                is AppOrderAnswer.Propose ->
                                    if (outCount == 1) stringResource(R.string.ao_send_one_out, rider)
                                    else stringResource(R.string.ao_send_n_out, rider, outCount)
                                is AppOrderAnswer.AllOut -> stringResource(R.string.ao_all_out, rider)
                            },
                            fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                        )
                    }
                    // Only switches to the sub-step; nothing is reported until a reason is told
                    // there.
                    OutlinedButton(onClick = { cantDo = true }, enabled = !busy,
                        shape = RoundedCornerShape(999.dp), border = BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).automationId("appOrderCantDo")) {
                        Text(stringResource(R.string.ao_cant_do), fontWeight = FontWeight.Bold)
                    }
                }
            }
        },
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AoCard(padding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) {
                // A divider is drawn before every line except the first, so it only separates
                // lines.
                order.items.forEachIndexed { index, line ->
                    if (index > 0) HorizontalDivider(color = Hairline)
                    // A line whose lineId is null is still drawn, but its taps are dropped because
                    // there is no key to store them under. It therefore always shows as Have.
                    AnswerLine(line, answers[line.lineId]) { line.lineId?.let { id -> answers[id] = it } }
                }
            }
            CustomerNote(order)
            // The media tools need both a Khai Delivery order and a supplied api, and mediaApi
            // defaults to null.
            if (order.isKhaiDelivery && mediaApi != null) {
                LiteCounterMediaTheme {
                    CounterOrderTools(
                        api = mediaApi,
                        order = CounterMediaOrder(
                            order.orderRequestId.toString(),
                            order.orderNo.orEmpty(),
                            order.customerName,
                            order.driverName,
                        ),
                        canReadTools = true,
                    )
                }
            }
            AoCard {
                // Sum of the lines answered Have, as computed by AppOrderLogic from the same map.
                TotalRow(stringResource(R.string.ao_items_you_have), money(AppOrderLogic.haveTotal(order, answers)), bold = true)
                if (AppOrderLogic.isDelivery(order)) {
                    // signum() > 0 hides the fee when it is null, zero or negative.
                    order.deliveryCharges?.takeIf { it.signum() > 0 }?.let {
                        TotalRow(stringResource(R.string.ao_rider_fee), money(it), bold = false)
                    }
                    DropPointActions(order)
                    // Area is tried before city, and a blank value falls through to the next. If
                    // both are null or blank, the generic rider text is shown instead.
                    val to = listOfNotNull(order.deliveryArea, order.deliveryCity).firstOrNull { it.isNotBlank() }
                    Text(
                        to?.let { stringResource(R.string.ao_delivery_to, it) } ?: stringResource(R.string.ao_delivery_to_rider),
                        style = MaterialTheme.typography.bodySmall, color = slateGrey, fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    Text(stringResource(R.string.ao_pickup_note),
                        style = MaterialTheme.typography.bodySmall, color = slateGrey, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/** qty · name · price with **Have / Out** segments. */
@Composable
private fun AnswerLine(line: OrderLine, answer: LineAnswer?, onChange: (LineAnswer) -> Unit) {
    // A missing answer and Have both give out = false, so the Have segment is highlighted by
    // default.
    val out = answer == LineAnswer.Out
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp).automationId("appOrderLine-${line.lineId}"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // stripTrailingZeros drops scale, and toPlainString avoids exponent form. For example,
        // 2.000 becomes "2x", 1.50 becomes "1.5x", and 10.00, which strips to 1E+1, prints as
        // "10x".
        Text("${line.quantity.stripTrailingZeros().toPlainString()}x",
            fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.width(32.dp))
        Column(Modifier.weight(1f)) {
            Text(line.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            Text(money(line.subTotalAfterTax), style = MaterialTheme.typography.bodySmall, color = slateGrey, fontWeight = FontWeight.SemiBold)
        }
        // One shared pill border wraps both segments, so they read as a single toggle.
        Row(Modifier.border(1.5.dp, Color(0xFFD0D0D0), RoundedCornerShape(999.dp))) {
            Segment(stringResource(R.string.ao_have), !out, Tone.Ok,
                "appOrderHave-${line.lineId}") { onChange(LineAnswer.Have) }
            Segment(stringResource(R.string.ao_out), out, Tone.Alert,
                "appOrderOut-${line.lineId}") { onChange(LineAnswer.Out) }
        }
    }
}

/**
 * One half of the Have/Out toggle. When active it fills with the tone's ground colour and uses its
 * ink for the label; otherwise it is transparent with slateGrey text. It stays clickable while
 * active, so tapping the selected half sends the same answer again.
 */
@Composable
private fun Segment(label: String, active: Boolean, tone: Tone, tag: String, onClick: () -> Unit) {
    Box(
        Modifier
            .background(if (active) tone.ground else Color.Transparent, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .heightIn(min = 36.dp)
            .width(58.dp)
            .automationId(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
            color = if (active) tone.ink else slateGrey)
    }
}

/** The customer's notes alongside the items, when present. */
@Composable
fun CustomerNote(order: OrderRequest) {
    // The prep note (SpecialRequest) leads; DeliveryNotes are added only for non-delivery orders.
    val note = listOfNotNull(
        order.specialRequest,
        order.deliveryNotes?.takeUnless { AppOrderLogic.isDelivery(order) },
    ).filter { it.isNotBlank() }.joinToString("\n")
    // Blank parts were filtered out above, so whitespace-only notes produce no card at all.
    if (note.isBlank()) return
    AoCard {
        // The heading names the customer by the first name AppOrderLogic extracts.
        Text(stringResource(R.string.ao_note_from, AppOrderLogic.firstName(order)),
            style = MaterialTheme.typography.bodySmall, color = slateGrey)
        Text(note, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Label and value are pushed to opposite edges. Bold rows keep the default colour; other rows are
 * semibold slateGrey.
 */
@Composable
fun TotalRow(label: String, value: String, bold: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold,
            color = if (bold) Color.Unspecified else slateGrey)
        Text(value, fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold,
            color = if (bold) Color.Unspecified else slateGrey)
    }
}

/** The can't-do sub-step: pick a reason and tell the customer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CantDoPage(request: OrderRequest, busy: Boolean, onTell: (CantReason) -> Unit, onBack: () -> Unit) {
    // TooBusy is preselected, so a reason is always ready to send. The state lives inside this
    // composable, which leaves composition when the flag clears, so each new visit starts at
    // TooBusy again.
    var reason by remember { mutableStateOf(CantReason.TooBusy) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.ao_cant_title, request.orderNo ?: ""), fontWeight = FontWeight.ExtraBold) },
                navigationIcon = { IconButton(onClick = onBack, modifier = Modifier.automationId("appOrderCantBack")) {
                    Icon(Icons.Default.ArrowBack, contentDescription = "Back") } },
            )
        },
        bottomBar = {
            Surface(tonalElevation = 0.dp, shadowElevation = 8.dp, color = Color.White) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sends the currently selected reason to the caller, which is onCantDo of the
                    // main screen.
                    Button(onClick = { onTell(reason) }, enabled = !busy,
                        shape = RoundedCornerShape(999.dp), colors = ButtonDefaults.buttonColors(containerColor = CantRed),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).automationId("appOrderCantTell")) {
                        Text(stringResource(R.string.ao_tell, AppOrderLogic.firstName(request)),
                            fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    // Has no enabled flag, so it stays usable while busy and simply returns to the
                    // answer screen.
                    OutlinedButton(onClick = onBack,
                        shape = RoundedCornerShape(999.dp), border = BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)) { Text(stringResource(R.string.ao_cancel), fontWeight = FontWeight.Bold) }
                }
            }
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AoCard(padding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) {
                // Each Triple pairs a reason with its title and subtitle resources, and list order
                // sets the display order.
                val options = listOf(
                    Triple(CantReason.TooBusy, R.string.ao_reason_busy, R.string.ao_reason_busy_sub),
                    Triple(CantReason.ClosingNow, R.string.ao_reason_closing, R.string.ao_reason_closing_sub),
                    Triple(CantReason.LooksWrong, R.string.ao_reason_fake, R.string.ao_reason_fake_sub),
                )
                // Dividers separate options just as they separate order lines.
                options.forEachIndexed { index, (value, label, sub) ->
                    if (index > 0) HorizontalDivider(color = Hairline)
                    Row(
                        Modifier.fillMaxWidth().clickable { reason = value }.heightIn(min = 56.dp)
                            .automationId("appOrderReason-${value.name}"),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
                    ) {
                        RadioButton(selected = reason == value, onClick = { reason = value })
                        Column(Modifier.weight(1f)) {
                            Text(stringResource(label), fontWeight = FontWeight.Bold)
                            Text(stringResource(sub), style = MaterialTheme.typography.bodySmall,
                                color = slateGrey, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
            // Fixed informational card shown under the reasons.
            AoInfo(stringResource(R.string.ao_nothing_to_refund), Tone.Busy)
        }
    }
}
