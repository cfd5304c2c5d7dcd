/*
 * Renders the online-order panel's print and shop-status UI in Compose: a notices column, a
 * floating print-result banner and a reprint bar under each order card. The notices and reprint
 * bar each have an overload that reads OnlineOrdersUiState or the view-model and passes plain
 * values to a stateless core, so the core can run without a live view-model. User actions go back
 * through OnlinePanelActions, whose callbacks panelActions binds to view-model methods. Passing
 * null actions hides every action button and turns off dismissal. Print and pause times are shown
 * as local HH:mm through time().
 */
package com.garnevel.feature.onlineorders

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.fnbui.KhaiCounterTools
import com.garnevel.core.fnbui.onlineprint.PrintStamp
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.DiagnosticSource
import com.garnevel.core.posui.DiagnosticText
import com.garnevel.core.posui.LocalDiagnosticPresenter
import com.garnevel.core.posui.automationId
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/** Auto-dismiss delay for the success blip in [OnlineCounterPrintBanner]. */
private const val PRINT_NOTICE_MS = 4_500L

/** Order statuses that get no print card. */
private val NOT_PRINTABLE = setOf(
    OrderRequestStatus.Pending,
    OrderRequestStatus.Rejected,
    OrderRequestStatus.Cancelled,
    OrderRequestStatus.FeeChangeAwaitingCustomer,
)

/** The online panel's actions, wired straight to the [OnlineOrdersViewModel], plus the embedded counter tools. */
internal fun OnlineOrdersViewModel.panelActions(staff: String = "", showRefunds: Boolean = true): OnlinePanelActions = OnlinePanelActions(
    onPause = ::pauseOrders,
    onResume = ::resumeOrders,
    onReprintFailed = ::reprintFailed,
    onDismissFailure = ::dismissPrintFailure,
    onRetryShop = ::refreshShop,
    onDismissNotice = ::dismissPrintNotice,
    settlementTools = { KhaiCounterTools(khaiClient(), settlementStoreId(), staff, showRefunds = showRefunds) },
)

/**
 * The order panel's notices: the failed-print card, a failed shop action and the shop
 * Open/Paused/Off strip, mapped from the view-model's state.
 */
@Composable
internal fun OnlinePanelNotices(
    state: OnlineOrdersUiState,
    actions: OnlinePanelActions?,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 12.dp,
) {
    // Passes the state through unchanged, with error and errorCause becoming actionError and
    // actionErrorCause; the core shows the error text only when the cause is non-null, so a
    // message without a cause is not shown.
    OnlinePanelNotices(
        printFailure = state.printFailure,
        shop = state.shop,
        shopBusy = state.shopBusy,
        actions = actions,
        modifier = modifier,
        horizontalPadding = horizontalPadding,
        actionError = state.error,
        actionErrorCause = state.errorCause,
    )
}

/** The stateless core, usable without a live view-model. */
@Composable
internal fun OnlinePanelNotices(
    printFailure: PrintFailure?,
    shop: OnlineShopState,
    shopBusy: Boolean,
    actions: OnlinePanelActions?,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 12.dp,
    actionError: String = "",
    actionErrorCause: Throwable? = null,
) {
    // Children stack in a fixed order with 6dp gaps: the failed-print card, then the shop action
    // error, then the shop strip.
    Column(modifier.fillMaxWidth().padding(horizontal = horizontalPadding), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With null actions the card still renders, but without its dismiss and reprint buttons.
        printFailure?.let { PrintFailedCard(it, actions) }
        // A failed shop-status action (pause / resume / retry) surfaces here.
        if (actionErrorCause != null) {
            DiagnosticText(actionError, modifier = automationId(Modifier, "onlineShopActionError"), color = MaterialTheme.colorScheme.error, cause = actionErrorCause)
        }
        // Each branch picks a title, an optional hint, an optional label-and-callback action and a
        // test tag for ShopStrip; every action is built from actions, so none appears when actions
        // is null.
        when (shop) {
            // The state is unknown, so the only action offered is a retry that calls onRetryShop.
            OnlineShopState.Unknown -> ShopStrip(
                stringResource(R.string.onl_shop_unknown),
                hint = null,
                action = actions?.let { stringResource(R.string.onl_retry) to it.onRetryShop },
                busy = shopBusy,
                tag = "btnOnlineShopRetry",
            )
            OnlineShopState.Open -> {
                // Full mode is signalled only by LocalFullOnlineMode holding a non-null value, and
                // it only swaps the open title.
                val full = LocalFullOnlineMode.current != null
                ShopStrip(
                    stringResource(if (full) R.string.onl_full_open else R.string.onl_shop_open),
                    hint = null,
                    action = actions?.let { stringResource(R.string.onl_shop_pause) to it.onPause },
                    busy = shopBusy,
                    tag = "btnOnlinePause",
                )
            }
            is OnlineShopState.Paused -> {
                // When until is set, the title embeds its local HH:mm (a pause until 18:30 local
                // shows "18:30"); otherwise the generic paused title is used.
                val title = shop.until?.let { stringResource(R.string.onl_shop_paused_until, time(it.toInstant().toEpochMilli())) }
                    ?: stringResource(R.string.onl_shop_paused)
                ShopStrip(
                    title,
                    hint = stringResource(R.string.onl_shop_paused_hint),
                    action = actions?.let { stringResource(R.string.onl_shop_resume) to it.onResume },
                    busy = shopBusy,
                    tag = "btnOnlineResume",
                )
            }
            // Off offers no action and is never busy, so the empty tag is never applied to a
            // button.
            OnlineShopState.Off -> ShopStrip(
                stringResource(R.string.onl_shop_off),
                stringResource(R.string.onl_shop_off_hint),
                action = null,
                busy = false,
                tag = "",
            )
        }
    }
}

/** A failed print job, in the error colours, with the dismiss and reprint-failed actions. */
@Composable
private fun PrintFailedCard(failure: PrintFailure, actions: OnlinePanelActions?, modifier: Modifier = Modifier, elevation: Dp = 0.dp) {
    // The elevation is 0 inside the notices column; the banner passes 6dp so the card floats.
    Surface(
        modifier = automationId(modifier.fillMaxWidth(), "onlinePrintFailed"),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
        shadowElevation = elevation,
    ) {
        Column(Modifier.padding(10.dp)) {
            // The chit title is used only for PrintKind.Chit; any other kind gets the slip title.
            Text(
                stringResource(if (failure.kind == PrintKind.Chit) R.string.onl_print_failed_chit else R.string.onl_print_failed_slip),
                fontWeight = FontWeight.ExtraBold,
                fontSize = 14.sp,
            )
            // With a diagnostic presenter the failure's details show one by one; otherwise a plain body.
            if (failure.diagnostic && LocalDiagnosticPresenter.current != null) {
                // This detailed layout needs both failure.diagnostic and a presenter; if either is
                // missing, the failure falls back to the single formatted body below.
                Text(failure.orderNo, fontSize = 13.sp)
                // A null or blank station is skipped rather than shown as an empty line.
                failure.station?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp) }
                // The detail is tagged as a printer diagnostic and carries the failure's cause to
                // the presenter.
                DiagnosticText(failure.detail, source = DiagnosticSource.Printer, cause = failure.cause)
            } else {
                // The order number and detail are formatted into one string resource.
                Text(stringResource(R.string.onl_print_failed_body, failure.orderNo, failure.detail), fontSize = 13.sp)
            }
            if (actions != null) {
                // The buttons are end-aligned with Dismiss placed first, so Reprint sits at the
                // far right.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = actions.onDismissFailure,
                        modifier = automationId(Modifier, "btnOnlineDismissFailure"),
                    ) { Text(stringResource(R.string.onl_print_failed_dismiss)) }
                    OutlinedButton(
                        onClick = actions.onReprintFailed,
                        modifier = automationId(Modifier, "btnOnlineReprintFailed"),
                    ) { Text(stringResource(R.string.onl_print_failed_reprint)) }
                }
            }
        }
    }
}

/**
 * The failed-print card (when [showFailure] allows it) or the success blip, which dismisses
 * itself after [PRINT_NOTICE_MS].
 */
@Composable
internal fun OnlineCounterPrintBanner(
    printFailure: PrintFailure?,
    printNotice: PrintNotice?,
    showFailure: Boolean,
    actions: OnlinePanelActions?,
    modifier: Modifier = Modifier,
) {
    // Keyed on the notice's sequence, so a new notice restarts the 4.5 s timer. When the notice
    // clears, the key becomes null and the pending timer is cancelled, so an old timer can't
    // dismiss a newer notice. A new notice that reuses the same sequence does not restart the
    // timer.
    LaunchedEffect(printNotice?.sequence) {
        if (printNotice != null) {
            delay(PRINT_NOTICE_MS)
            // With null actions there is no dismiss callback, so the notice stays until the caller
            // clears it.
            actions?.onDismissNotice?.invoke()
        }
    }
    when {
        // A failure takes priority over a notice only when showFailure is true. The notice timer
        // above keeps running while the failure card is shown.
        showFailure && printFailure != null -> {
            // The card is capped at 520dp wide and raised to 6dp elevation to read as a floating
            // banner.
            PrintFailedCard(printFailure, actions, modifier.widthIn(max = 520.dp), elevation = 6.dp)
        }
        printNotice != null -> {
            // The message is chosen in order: slip and chit gives the both message, chit only
            // gives the chit message, and anything else gives the slip message, including a notice
            // with neither flag set.
            val msg = when {
                printNotice.slip && printNotice.chit -> R.string.onl_print_result_both
                printNotice.chit -> R.string.onl_print_result_chit
                else -> R.string.onl_print_result_slip
            }
            // The blip is clickable only when actions is non-null, and its timer dismissal also
            // goes through onDismissNotice.
            Surface(
                modifier = automationId(
                    // Tapping anywhere on the blip dismisses it.
                    modifier.clickable(enabled = actions != null) { actions?.onDismissNotice?.invoke() },
                    "onlinePrintResult",
                ),
                shape = MaterialTheme.shapes.extraLarge,
                color = Color(0xFF1C3A33),
                contentColor = Color(0xFFDDF2E4),
                shadowElevation = 6.dp,
            ) {
                Row(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF7CD9A0))
                    // The message is limited to one line so the pill keeps its height.
                    Text(stringResource(msg, printNotice.orderNo), fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
}

/**
 * A shop-status row: the title and hint column takes the remaining width through weight(1f), which
 * pushes the optional button to the end.
 */
@Composable
private fun ShopStrip(title: String, hint: String?, action: Pair<String, () -> Unit>?, busy: Boolean, tag: String) {
    Surface(
        modifier = automationId(Modifier.fillMaxWidth(), "onlineShopStrip"),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                if (hint != null) Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            if (action != null) {
                // The button is disabled while busy, and the action's test tag applies only here.
                OutlinedButton(
                    onClick = action.second,
                    modifier = automationId(Modifier, tag),
                    enabled = !busy,
                ) { Text(action.first, fontSize = 12.sp) }
            }
        }
    }
}

/**
 * The reprint bar under an order card: a print-stamp row plus the Reprint-slip / Reprint-chits
 * buttons. Renders nothing when the role can't reprint.
 */
@Composable
internal fun OnlinePrintCard(order: OrderRequest, state: OnlineOrdersUiState, vm: OnlineOrdersViewModel, modifier: Modifier = Modifier) {
    // Roles without reprint rights get nothing at all. Within the card, the slip and chit buttons
    // are gated separately by canPrint and canReprintChit.
    if (!vm.canReprint) return
    // Stamps are looked up by orderRequestId; an order with no entry passes null and shows the
    // no-print text.
    OnlinePrintCard(
        order = order,
        stamps = state.stamps[order.orderRequestId],
        showSlip = vm.canPrint,
        showChits = vm.canReprintChit,
        onReprintSlip = { vm.reprintSlip(order) },
        onReprintChits = { vm.reprintChit(order) },
        modifier = modifier,
    )
}

/** The stateless core. */
@Composable
internal fun OnlinePrintCard(
    order: OrderRequest,
    stamps: OrderPrintStamps?,
    showSlip: Boolean,
    showChits: Boolean,
    onReprintSlip: () -> Unit,
    onReprintChits: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Orders in a not-printable status carry no reprint controls at all.
    if (order.status in NOT_PRINTABLE) return
    Surface(
        modifier = automationId(modifier.fillMaxWidth(), "onlinePrintCard"),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // FlowRow wraps the stamp pills and buttons onto extra lines when the card is narrow, with
        // 8dp gaps across and 6dp gaps down.
        FlowRow(
            Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The print-stamp row.
            if (stamps?.slip != null) PrintStampPill(stampText(stamps.slip, R.string.onl_print_slip_stamp, R.string.onl_print_slip_stamp_plain))
            if (stamps?.chit != null) PrintStampPill(stampText(stamps.chit, R.string.onl_print_chit_stamp, R.string.onl_print_chit_stamp_plain))
            // The no-print text appears when there is no stamps entry or both stamps are null; an
            // order stamped only for chits shows just the chit pill.
            if (stamps == null || (stamps.slip == null && stamps.chit == null)) {
                Text(stringResource(R.string.onl_print_none), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            // The reprint buttons.
            if (showSlip) {
                // The slip and chit buttons are independent, so a card can show either one, both
                // or neither alongside the stamps.
                OutlinedButton(
                    onClick = onReprintSlip,
                    modifier = automationId(Modifier, "btnOnlineReprintSlip"),
                ) { Text(stringResource(R.string.onl_print_reprint_slip)) }
            }
            if (showChits) {
                OutlinedButton(
                    onClick = onReprintChits,
                    modifier = automationId(Modifier, "btnOnlineReprintChits"),
                ) { Text(stringResource(R.string.onl_print_reprint_chits)) }
            }
        }
    }
}

/**
 * A rounded pill showing a check icon and one stamp line from stampText.
 */
@Composable
private fun PrintStampPill(text: String) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFFDDF2E4),
        contentColor = Color(0xFF0F4A29),
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF0F4A29))
            Text(text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The pattern is 24-hour hours and minutes with no date, so stamps from different days look the
 * same.
 */
private val TIME = DateTimeFormatter.ofPattern("HH:mm")

@Composable
private fun stampText(stamp: PrintStamp, withCounter: Int, plain: Int): String {
    // A blank counter selects the plain resource with just the time. Otherwise the counter is
    // added as a second argument, so a counter of "A" at 14:05 formats withCounter with "14:05"
    // and "A".
    val at = time(stamp.atMillis)
    return if (stamp.counter.isBlank()) stringResource(plain, at) else stringResource(withCounter, at, stamp.counter)
}

/** Formats an epoch-millis instant as local HH:mm. */
internal fun time(epochMillis: Long): String =
    TIME.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))
