/*
 * Draws the staff-facing pieces of an online order: a stepper over the statuses that
 * OnlineOrderTimeline.steps returns, an undo strip for the latest status change, reject-reason
 * chips, a print button, and a map card with contact chips for delivery orders. None of these
 * composables keeps order state. Each reads an OrderRequest and reports taps through callbacks, so
 * the caller performs the status change, undo, selection and printing. Statuses and reasons become
 * string resources through onlineStepLabel and rejectReasonLabel, which the stepper and undo strip
 * share so that a stage has the same name in both. Every outward action goes through openMaps or
 * launch, which turn taps into Android intents.
 */
package com.garnevel.core.fnbui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil3.compose.AsyncImage
import com.garnevel.core.model.OnlineOrderTimeline
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus

/**
 * Staff-UI blocks for the online-order flow. The components are dumb (they take an already-mapped
 * order + callbacks).
 *
 * - [OnlineOrderTimelineBar] — stepper: a visited step (check) / the current step (pulsing) /
 *   a skipped step (struck through) / a future step (greyed).
 * - [OnlineOrderUndoStrip] — the inline "moved to X · Undo" strip under the timeline; hidden when
 *   undo isn't possible or there is no status history.
 * - [OnlineRejectReasonPicker] — the reason chips + optional note for the reject dialog.
 * - [OnlineOrderPrintButton] — the print button.
 * - [OnlineOrderMapCard] + [OnlineOrderContactChips] — the delivery map card + deep-link actions.
 */

@Composable
fun OnlineOrderTimelineBar(
    order: OrderRequest,
    enabled: Boolean,
    onStep: (OrderRequestStatus) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The step list and the skipped set both come from OnlineOrderTimeline for this order.
    // currentIdx is -1 when the status is not one of the steps; then no node is current, none is
    // visited, and every connector is drawn grey and dashed.
    val allSteps = with(OnlineOrderTimeline) { order.steps() }
    val skipped = with(OnlineOrderTimeline) { order.skipped() }
    val currentIdx = allSteps.indexOf(order.status)
    val scheme = MaterialTheme.colorScheme

    // Pulse for the current node's ring; flow for the active connecting line's dash march.
    val transition = rememberInfiniteTransition(label = "timelinePulse")
    // The ring scale swings from 1 to 1.35 and back every 900 ms, so the 40dp halo peaks at 54dp.
    // Scale works at draw time, so the row's layout does not shift while it pulses.
    val pulse by transition.animateFloat(
        initialValue = 1f, targetValue = 1.35f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "ring",
    )
    // flow runs from 0 to 1 every 1200 ms and then restarts. It drives only the dash phase of the
    // current step's incoming line.
    val flow by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1_200)), label = "flow",
    )

    // Top alignment keeps the nodes level when one label wraps to two lines and the columns end up
    // with different heights.
    Row(
        modifier = modifier.fillMaxWidth().semantics { contentDescription = "onlineTimeline" },
        verticalAlignment = Alignment.Top,
    ) {
        // Each column takes an equal share of the row width. A skipped step before the current one
        // is never counted as visited, so the marker and label checks below fall through to the
        // skipped styling.
        allSteps.forEachIndexed { index, step ->
            val isVisited = index < currentIdx && step !in skipped
            val isSkipped = step in skipped
            val isCurrent = index == currentIdx
            // A step is tappable only when the bar is enabled and OnlineOrderTimeline allows
            // moving the order to that step. The same flag highlights an untouched future node so
            // staff can see where they can go.
            val canTap = enabled && with(OnlineOrderTimeline) { order.canAdvance(step) }

            // clip comes before clickable so the ripple keeps the rounded corners. Padding comes
            // after it so the padded area also accepts taps.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .then(if (canTap) Modifier.clickable { onStep(step) } else Modifier)
                    .padding(vertical = 6.dp)
                    .semantics { contentDescription = "timelineStep-${step.name}" },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Node + lines, stacked in one box.
                Box(
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Incoming line: primary once reached; solid only when neither end is skipped.
                    if (index > 0) {
                        // The incoming line is solid only when the step has been reached and
                        // neither it nor the previous step is skipped. Example: steps New,
                        // Accepted, Preparing, with Accepted skipped and Preparing current. The
                        // incoming halves of Accepted and Preparing are both primary but dashed,
                        // because one end of each is skipped.
                        val incomingDashed = !(index <= currentIdx && !isSkipped && allSteps[index - 1] !in skipped)
                        // Both Canvases span the full box width. The incoming one draws from the
                        // left edge to the centre and the outgoing one from the centre to the
                        // right edge, so neighbouring columns join into one connector that runs
                        // under the node.
                        Canvas(Modifier.fillMaxWidth().height(4.dp)) {
                            val active = index <= currentIdx
                            val lineColor = if (active) scheme.primary else scheme.outlineVariant
                            // Only the current step's incoming line moves. The dash pattern
                            // repeats every 14 + 10 = 24 px, so a phase shift from 0 to -24 px
                            // moves exactly one period per cycle and the restart is seamless.
                            val phase = if (isCurrent) -24f * flow else 0f
                            drawLine(
                                color = lineColor,
                                start = Offset(0f, size.height / 2),
                                end = Offset(size.width / 2, size.height / 2),
                                strokeWidth = 6f,
                                pathEffect = if (incomingDashed) PathEffect.dashPathEffect(floatArrayOf(14f, 10f), phase) else null,
                            )
                        }
                    }
                    // The last step has no outgoing half. The outgoing half turns primary once the
                    // order has passed this step. It is solid only if this step itself was not
                    // skipped; it does not check whether the next step was skipped.
                    if (index < allSteps.lastIndex) {
                        val outgoingActive = index < currentIdx
                        Canvas(Modifier.fillMaxWidth().height(4.dp)) {
                            drawLine(
                                color = if (outgoingActive) scheme.primary else scheme.outlineVariant,
                                start = Offset(size.width / 2, size.height / 2),
                                end = Offset(size.width, size.height / 2),
                                strokeWidth = 6f,
                                pathEffect = if (outgoingActive && !isSkipped) null
                                else PathEffect.dashPathEffect(floatArrayOf(14f, 10f), 0f),
                            )
                        }
                    }
                    // Current-node pulse ring.
                    if (isCurrent) {
                        // The ring is drawn before the marker, and Box stacks later children above
                        // earlier ones, so the 32dp marker sits on top of the translucent ring.
                        Box(
                            Modifier
                                .size(40.dp)
                                .scale(pulse)
                                .clip(CircleShape)
                                .background(scheme.primary.copy(alpha = 0.18f)),
                        )
                    }
                    // Node marker (filled check = visited, solid number = current, dash = skipped, outlined = future).
                    when {
                        // Branch order matters: visited wins, then current, then skipped. A
                        // current step that is also in the skipped set therefore still shows its
                        // number.
                        isVisited -> Box(
                            Modifier.size(32.dp).clip(CircleShape).background(scheme.primary),
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = scheme.onPrimary) }
                        isCurrent -> Box(
                            Modifier.size(32.dp).clip(CircleShape).background(scheme.primary),
                            contentAlignment = Alignment.Center,
                        ) { Text("${index + 1}", color = scheme.onPrimary, fontWeight = FontWeight.Bold) }
                        isSkipped -> Box(
                            Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(scheme.surface)
                                .border(BorderStroke(2.dp, scheme.outline), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) { Text("-", color = scheme.outline, fontWeight = FontWeight.Bold) }
                        else -> Box(
                            Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(if (canTap) scheme.primaryContainer else scheme.surface)
                                .border(
                                    BorderStroke(2.dp, if (canTap) scheme.primary else scheme.outlineVariant),
                                    CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) { Text("${index + 1}", color = if (canTap) scheme.primary else scheme.outline, fontWeight = FontWeight.SemiBold) }
                    }
                }
                // The label colour checks current first, then skipped, then visited. A skipped
                // step's label is struck through, and a delivery order gets the delivery wording
                // for Completed.
                Text(
                    text = stringResource(onlineStepLabel(step, order.isDelivery)),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                    color = when {
                        isCurrent -> scheme.primary
                        isSkipped -> scheme.outline
                        isVisited -> scheme.onSurface
                        else -> scheme.onSurfaceVariant
                    },
                    textDecoration = if (isSkipped) TextDecoration.LineThrough else null,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    modifier = Modifier.padding(start = 2.dp, end = 2.dp, top = 4.dp),
                )
            }
        }
    }
}

/**
 * Returns a string resource id for a status. The when has no else branch, so a new status will not
 * compile until it has a label here. The delivery flag only changes the result for Completed.
 */
fun onlineStepLabel(step: OrderRequestStatus, delivery: Boolean): Int = when (step) {
    OrderRequestStatus.FeeChangeAwaitingCustomer -> R.string.lao_stage_waiting
    OrderRequestStatus.Pending -> R.string.oot_step_new
    OrderRequestStatus.Accepted -> R.string.oot_step_accepted
    OrderRequestStatus.Preparing -> R.string.oot_step_preparing
    OrderRequestStatus.ReadyForPickup -> R.string.oot_step_ready
    OrderRequestStatus.OutForDelivery -> R.string.oot_step_out
    OrderRequestStatus.Delivered -> R.string.oot_step_delivered
    // The same terminal stage reads differently per channel: a delivery is "Completed";
    // a pickup order is "Picked up".
    OrderRequestStatus.Completed -> if (delivery) R.string.oot_step_completed else R.string.oot_step_picked_up
    OrderRequestStatus.Rejected -> R.string.oot_step_rejected
    OrderRequestStatus.Cancelled -> R.string.oot_step_cancelled
}

@Composable
fun OnlineOrderUndoStrip(
    order: OrderRequest,
    canUndo: Boolean,
    enabled: Boolean,
    onUndo: () -> Unit,
) {
    // Shows nothing unless undo is allowed and the order has at least one recorded status change.
    // Only the latest change is described.
    if (!canUndo) return
    val last = order.statusHistory.lastOrNull() ?: return
    val isDelivery = order.isDelivery
    // Builds the labels of the steps the last move jumped over, joined with commas in the current
    // language. For example, skipped [Accepted, Preparing] gives the two step labels separated by
    // ", ". The result is an empty string when nothing was skipped.
    val skippedNames = last.skipped.map { stringResource(onlineStepLabel(it, isDelivery)) }.joinToString(", ")
    Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.inverseSurface) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A move that skipped steps is described by what it skipped. A plain move names its
            // target stage instead.
            val text = if (skippedNames.isNotEmpty()) {
                stringResource(R.string.oot_skipped, skippedNames)
            } else {
                stringResource(R.string.oot_moved_to, stringResource(onlineStepLabel(last.to, isDelivery)))
            }
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.inverseOnSurface,
                modifier = Modifier.weight(1f),
            )
            // enabled only greys out the button; whether the strip is shown depends on canUndo
            // alone.
            TextButton(
                onClick = onUndo,
                enabled = enabled,
                modifier = Modifier.semantics { contentDescription = "btnOnlineUndo" },
                content = `ComposableSingletons$OnlineOrderTimelineUiKt`.undoButtonContent,
            )
        }
    }
}

/** Reason chips + optional note for the reject dialog. Caller owns the chosen reason / note state. */
@Composable
fun OnlineRejectReasonPicker(
    selected: OrderRejectReason?,
    onSelect: (OrderRejectReason) -> Unit,
    note: String,
    onNote: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only four reasons are offered as chips. The other three still have labels in
            // rejectReasonLabel, but if selected holds one of them, no chip appears selected.
            // Tapping a chip that is already selected calls onSelect again with the same reason;
            // the chip does not toggle off.
            listOf(
                OrderRejectReason.SoldOut,
                OrderRejectReason.TooBusy,
                OrderRejectReason.OutsideArea,
                OrderRejectReason.Other,
            ).forEach { reason ->
                FilterChip(
                    selected = selected == reason,
                    onClick = { onSelect(reason) },
                    label = { Text(stringResource(rejectReasonLabel(reason)), Modifier.padding(vertical = 8.dp)) },
                    modifier = Modifier.semantics { contentDescription = "rejectReason-${reason.name}" },
                )
            }
        }
        // Shows note and passes every edit straight to onNote, so the caller must feed the new
        // value back or typing has no visible effect.
        OutlinedTextField(
            value = note,
            onValueChange = onNote,
            label = `ComposableSingletons$OnlineOrderTimelineUiKt`.rejectNoteLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = "onlineReason" },
        )
    }
}

/**
 * An exhaustive mapping like onlineStepLabel. It also covers reasons the picker does not offer, so
 * any stored reason can still be shown.
 */
fun rejectReasonLabel(reason: OrderRejectReason): Int = when (reason) {
    OrderRejectReason.SoldOut -> R.string.oot_reason_sold_out
    OrderRejectReason.TooBusy -> R.string.oot_reason_too_busy
    OrderRejectReason.OutsideArea -> R.string.oot_reason_outside_area
    // The staff-kind reasons reuse the shared kd_ strings.
    OrderRejectReason.IngredientFinished -> R.string.kd_main_ingredient_finished
    OrderRejectReason.ClosingEarly -> R.string.kd_closing_early
    OrderRejectReason.SuspectedFraud -> R.string.kd_order_looks_wrong_or_fake
    OrderRejectReason.Other -> R.string.oot_reason_other
}

/** Print button — the caller handles the click. */
@Composable
fun OnlineOrderPrintButton(onPrint: () -> Unit, enabled: Boolean = true) {
    // Has no state of its own; enabled defaults to true.
    OutlinedButton(
        onClick = onPrint,
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = "btnOnlinePrint" },
        content = `ComposableSingletons$OnlineOrderTimelineUiKt`.printButtonContent,
    )
}

/**
 * Renders nothing for pickup orders. With a pin, a map tile sits above the address row. Without a
 * pin, only the address row is shown, with a note that no pin was given.
 */
@Composable
fun OnlineOrderMapCard(order: OrderRequest, modifier: Modifier = Modifier) {
    if (!order.isDelivery) return // no map for a pickup order
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    val pin = order.deliveryPin
    val address = order.deliveryAddressText
    Surface(
        modifier = modifier.fillMaxWidth().semantics { contentDescription = "onlineMapCard" },
        shape = RoundedCornerShape(18.dp),
        color = scheme.surfaceVariant,
    ) {
        Column {
            if (pin != null) {
                // The remember keys stop the tile and the image loader from being rebuilt on every
                // recomposition. The tile changes only with the pin, and the loader only with the
                // context.
                val tile = remember(pin) { OsmTile.at(pin.first, pin.second, 16) }
                val imageLoader = remember(context) { OsmTile.loader(context) }
                BoxWithConstraints(
                    Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)),
                ) {
                    // The container colour behind the image stays visible while the tile loads or
                    // if loading fails.
                    AsyncImage(
                        model = tile.url,
                        imageLoader = imageLoader,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize().background(scheme.surfaceContainerHigh),
                    )
                    // The pin is placed relative to the box centre, offset by (fx - 0.5) and (fy -
                    // 0.5) times the larger box side. In a 300dp by 150dp box, fx = 0.75 moves it
                    // 75dp right, and fx = fy = 0.5 leaves it centred. The extra -18dp lifts the
                    // 36dp icon by half its height so its bottom edge, not its centre, lands on
                    // the point.
                    val boxPx = maxOf(maxWidth, maxHeight)
                    Icon(
                        Icons.Filled.LocationOn,
                        null,
                        tint = scheme.error,
                        modifier = Modifier
                            .size(36.dp)
                            .align(Alignment.Center)
                            .offset(x = (tile.fx - 0.5f) * boxPx, y = (tile.fy - 0.5f) * boxPx - 18.dp),
                    )
                    // The OpenStreetMap attribution stays over the tile, on a semi-opaque backdrop
                    // so it remains legible over any map.
                    Text(
                        "(c) OpenStreetMap",
                        fontSize = 9.sp,
                        color = scheme.onSurfaceVariant,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .background(scheme.surface.copy(alpha = 0.7f))
                            .padding(horizontal = 4.dp),
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Map, null, tint = scheme.primary)
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    // A blank address falls back to a placeholder string.
                    Text(
                        address.ifBlank { stringResource(R.string.oot_no_address) },
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (pin == null) Text(
                        stringResource(R.string.oot_no_pin),
                        style = MaterialTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                    )
                }
                // The maps button needs something to search for, so it appears only with a pin or
                // a non-blank address.
                if (pin != null || address.isNotBlank()) {
                    TextButton(
                        onClick = { openMaps(context, order) },
                        modifier = Modifier
                            .semantics { contentDescription = "btnOnlineOpenMaps" },
                        content = `ComposableSingletons$OnlineOrderTimelineUiKt`.openMapsText,
                    )
                }
            }
        }
    }
}

/** "Call" / "WhatsApp" / "LINE" deep-link chips (hide a chip when its contact is absent). */
@Composable
fun OnlineOrderContactChips(order: OrderRequest) {
    val context = LocalContext.current
    // A non-blank delivery contact phone wins. A null or blank one falls back to the customer
    // phone, and if that is blank too, the call chip is hidden.
    val phone = order.deliveryContactPhone?.takeIf { it.isNotBlank() } ?: order.customerPhone
    // The WhatsApp and LINE chips appear only for non-blank values. The WhatsApp number is reduced
    // to its digits before the wa.me link is built, so "+12 34-56" becomes "123456". The LINE id
    // is URI-encoded into its link path.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        if (phone.isNotBlank()) {
            AssistChip(
                onClick = { launch(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) },
                label = { Text(phone) },
                modifier = Modifier.semantics { contentDescription = "chipOnlineCall" },
                leadingIcon = `ComposableSingletons$OnlineOrderTimelineUiKt`.callIcon,
            )
        }
        (order.customerWhatsApp?.takeIf { it.isNotBlank() })?.let { wa ->
            AssistChip(
                onClick = {
                    val n = wa.filter { it.isDigit() }
                    launch(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$n")))
                },
                label = `ComposableSingletons$OnlineOrderTimelineUiKt`.whatsAppText,
                modifier = Modifier.semantics { contentDescription = "chipOnlineWhatsApp" },
                leadingIcon = `ComposableSingletons$OnlineOrderTimelineUiKt`.whatsAppChatIcon,
            )
        }
        (order.customerLineId?.takeIf { it.isNotBlank() })?.let { line ->
            AssistChip(
                onClick = {
                    launch(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://line.me/R/ti/p/~${Uri.encode(line)}")))
                },
                label = { Text(stringResource(R.string.oot_line, line)) },
                modifier = Modifier.semantics { contentDescription = "chipOnlineLine" },
                leadingIcon = `ComposableSingletons$OnlineOrderTimelineUiKt`.lineChatIcon,
            )
        }
    }
}

/**
 * With a pin, the geo URI centres on the coordinates. Its query repeats them with a label: the
 * order number, or the customer name when there is no order number. toPlainString keeps the
 * coordinates out of exponent notation. Without a pin, it searches for the address text using 0,0,
 * the geo URI form for a plain query.
 */
private fun openMaps(context: Context, order: OrderRequest) {
    val pin = order.deliveryPin
    val uri = if (pin != null) {
        Uri.parse("geo:${pin.first.toPlainString()},${pin.second.toPlainString()}" +
            "?q=${pin.first.toPlainString()},${pin.second.toPlainString()}(${Uri.encode(order.orderNo ?: order.customerName)})")
    } else {
        Uri.parse("geo:0,0?q=${Uri.encode(order.deliveryAddressText)}")
    }
    launch(context, Intent(Intent.ACTION_VIEW, uri))
}

/**
 * Every deep link goes through here. FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context
 * that is not an Activity. When no app handles the intent, the tap silently does nothing; only
 * ActivityNotFoundException is caught.
 */
private fun launch(context: Context, intent: Intent) {
    try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        // No handler installed (e.g. no dialer).
    }
}
