/*
 * Draws the delivery-ask popup from the hub's state flow and sends Yes or No answers back through
 * hub.answer. The hub holds which ask is open, which ask is busy and any notice text. The popup
 * keeps only its local edits (fee text, chosen ETA and a validation result), and all three reset
 * when a different ask opens. A coroutine refreshes the current time every second so the countdown
 * redraws. While the ask is still asking, a form is shown; otherwise one status line says how it
 * ended.
 */
package com.garnevel.core.fnbui.deliveryasks
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.fnbui.R
import com.garnevel.core.posui.automationId
import kotlinx.coroutines.delay


// Shared slot content: the close X and the end-button labels.
private val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, stringResource(R.string.da_close), tint = Ask.Muted)
}

private val okButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.da_ok), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
}

private val noButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.da_no), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
}

/** The ETA choices offered, in minutes. */
private val ETA_CHOICES = listOf(15, 30, 45, 60)

/**
 * The delivery-ask popup over the counter: the ask the hub has open, its countdown, the fee and
 * the time to answer with, and Yes / No. The X hides the ask until it is shown again.
 */
@Composable
fun DeliveryAskLayer(hub: DeliveryAsksHub) {
    // Collected with lifecycle awareness, so every hub update recomposes the popup.
    val s by hub.state.collectAsStateWithLifecycle()
    // With no open id, or an id the state no longer resolves to an ask, nothing is drawn. Because
    // this returns before any remember or LaunchedEffect, the ticker below leaves composition and
    // its coroutine is cancelled.
    val ask = s.openId?.let(s::ask) ?: return
    // A one-second tick drives the countdown.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the ask id, so opening a different ask restarts the loop instead of stacking a
    // second one.
    LaunchedEffect(ask.id) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Prefills the field with the ask's own fee, falling back to the suggested fee when that is
    // null. Keying on ask.id drops unsent edits when another ask opens.
    var feeText by remember(ask.id) { mutableStateOf(DeliveryAskLogic.feeText(ask.feeSen ?: ask.suggestedFeeSen, 2)) }
    // Starts from the ask's own ETA; if that value is not one of ETA_CHOICES, no chip shows as
    // selected until one is tapped.
    var eta by remember(ask.id) { mutableStateOf(ask.etaMinutes) }
    // Holds the result of the last Yes press; it stays null until Yes finds something missing.
    var missing by remember(ask.id) { mutableStateOf<DeliveryAskMissing?>(null) }
    // While the hub is answering this ask, both buttons are disabled, so a second tap cannot send
    // another answer.
    val busy = s.busyId == ask.id
    Box(Modifier.fillMaxSize().background(Ask.Scrim), contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(16.dp).automationId("deliveryAsk-${ask.id}"),
            shape = RoundedCornerShape(22.dp),
            color = Color.White,
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.da_title), Modifier.weight(1f), color = Ask.Ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    // Seconds left are computed against the ticking now, so the clock changes once
                    // per tick.
                    Text(DeliveryAskLogic.clock(ask.secondsLeftAt(now)), color = Ask.Amber, fontWeight = FontWeight.ExtraBold)
                    IconButton(onClick = hub::hide, modifier = Modifier.automationId("deliveryAskClose"), content = closeIcon)
                }
                // A blank customer name falls back to the unknown-customer text.
                Text(ask.customerName.ifBlank { stringResource(R.string.da_customer_unknown) }, color = Ask.Ink, fontWeight = FontWeight.Bold)
                // Nulls are dropped before joining, so an area without a distance shows alone with
                // no separator, and the line is skipped when both are null.
                listOfNotNull(ask.dropArea, DeliveryAskLogic.distanceText(ask.distanceKm)).takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString("  ·  "), color = Ask.Muted)
                }
                if (!ask.isAsking) {
                    val done = when {
                        // Checks run in order: an order built from the ask wins over an answer. An
                        // answer with a fee reads as Yes, one without a fee reads as No, and no
                        // answer at all reads as expired.
                        ask.usedOrderId != null -> R.string.da_done_used_title
                        ask.answeredAt != null -> if (ask.feeSen != null) R.string.da_done_yes_title else R.string.da_done_no_title
                        else -> R.string.da_done_expired_title
                    }
                    Text(stringResource(done), color = Ask.Muted)
                } else {
                    OutlinedTextField(
                        value = feeText,
                        onValueChange = { feeText = it; missing = null },
                        label = { Text(stringResource(R.string.da_your_fee)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth().automationId("deliveryAskFee"),
                    )
                    Text(stringResource(R.string.da_eta_caption), color = Ask.Muted)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per choice; a chip shows selected when it equals eta, and
                        // tapping it replaces eta and clears the error.
                        ETA_CHOICES.forEach { m ->
                            FilterChip(
                                selected = eta == m,
                                onClick = { eta = m; missing = null },
                                label = { Text("$m ${stringResource(R.string.da_eta_min)}") },
                                modifier = Modifier.automationId("deliveryAskEta-$m"),
                            )
                        }
                    }
                    // Fee shows the fee message; any other missing value shows the time message.
                    missing?.let {
                        Text(stringResource(if (it == DeliveryAskMissing.Fee) R.string.da_missing_fee else R.string.da_missing_time), color = Ask.Error)
                    }
                    // The notice comes from hub state, so local edits do not clear it.
                    s.notice?.let { Text(it, color = Ask.Error, modifier = Modifier.automationId("deliveryAskNotice")) }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // No sends straight away with neither fee nor ETA and skips validation.
                        OutlinedButton(
                            onClick = { hub.answer(ask.id, deliver = false, feeSen = null, etaMinutes = null) },
                            enabled = !busy,
                            modifier = Modifier.weight(1f).automationId("deliveryAskNo"),
                            content = noButton,
                        )
                        Button(
                            onClick = {
                                missing = DeliveryAskLogic.missingForYes(feeText, eta)
                                if (missing == null) hub.answer(ask.id, deliver = true, feeSen = DeliveryAskLogic.parseFee(feeText), etaMinutes = eta)
                            },
                            enabled = !busy,
                            colors = ButtonDefaults.buttonColors(containerColor = Ask.Ok),
                            modifier = Modifier.weight(1f).automationId("deliveryAskYes"),
                            content = okButton,
                        )
                    }
                }
            }
        }
    }
}
