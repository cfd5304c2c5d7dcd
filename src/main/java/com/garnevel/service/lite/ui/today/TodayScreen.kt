/*
 * Shows a single day's appointments and drives every action on them through the view model. Screen
 * state is read from vm.state; the screen triggers a load when first composed and a refresh on
 * pull. Tapping a card is routed to the view model, and the row it then exposes as state.selected
 * opens a bottom sheet of actions. No-show and cancel first go through a local pending pair and a
 * reason dialog. Only a non-blank, trimmed reason reaches vm.noShow or vm.cancel. Till lock and
 * close are passed to the caller after the local till sheet closes.
 */
package com.garnevel.service.lite.ui.today

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garnevel.core.appupdate.ui.PlayUpdateBannerForHost
import com.garnevel.core.liteui.LiteTillActionsSheet
import com.garnevel.core.liteui.LiteTillHeaderActions
import com.garnevel.core.posui.automationId
import com.garnevel.service.lite.R
import com.garnevel.service.lite.domain.TodayRow
import com.garnevel.service.lite.ui.shell.StatusChipView
import com.garnevel.service.lite.ui.shell.hhmm

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Today screen: the day's appointments in a pull-to-refresh list with a row-action sheet,
 * the till header actions, the sync line, and the Book / Walk-in CTAs.
 */
@Composable
fun TodayScreen(
    vm: TodayViewModel,
    zone: ZoneId,
    onWalkIn: () -> Unit,
    onBook: () -> Unit,
    onSaleReady: () -> Unit,
    tillNo: String,
    allowPlayUpdate: Boolean = true,
    onLockTill: () -> Unit,
    onCloseTill: () -> Unit,
    syncLine: @Composable () -> Unit = {},
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The Unit key runs vm.load() once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }
    // Set by the sheet's No-show or Cancel buttons; while non-null the reason dialog is shown, and
    // confirm or dismiss sets it back to null.
    var pending by remember { mutableStateOf<Pair<TodayRow, Boolean>?>(null) } // row to no-show/cancel + the no-show flag
    var tillActionsOpen by remember { mutableStateOf(false) }

    // Local flag that only the header action sets; each sheet callback clears it, and the lock and
    // close callbacks clear it before handing off to onLockTill or onCloseTill.
    if (tillActionsOpen) {
        LiteTillActionsSheet(
            tillNo, { tillActionsOpen = false }, null, 0, null,
            { tillActionsOpen = false; onLockTill() },
            { tillActionsOpen = false; onCloseTill() })
    }

    // The header and the bottom CTAs take their natural height, and the list box below takes the
    // remaining space via weight(1f).
    Column(Modifier.fillMaxSize()) {
        // In-app Play update banner, gated by allowPlayUpdate.
        PlayUpdateBannerForHost(allowPlayUpdate)
        // Header: title + till actions + summary + the sync line.
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.svc_today_title), Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // Tapping the header actions only opens the local till sheet; lock and close are
                // reached from that sheet.
                LiteTillHeaderActions(0, null) { tillActionsOpen = true }
            }
            // The date uses the default locale's medium style, followed by the open count from
            // state.openCount.
            Text(
                "${state.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))}  -  " +
                    stringResource(R.string.svc_today_open_count, state.openCount),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.automationId("todaySummary"),
            )
            // Caller-supplied slot, empty by default, so the sync line's content and behaviour
            // come from the host.
            Box(Modifier.padding(top = 4.dp)) { syncLine() }
            // Inline refresh/move result line.
            state.notice?.let { notice ->
                Text(
                    stringResource(when (notice) {
                        TodayNotice.RefreshFailed -> R.string.svc_today_refresh_failed
                        TodayNotice.MoveRefused -> R.string.svc_today_move_refused
                        TodayNotice.ServiceMissing -> R.string.svc_today_service_missing
                    }),
                    color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp).automationId("todayNotice"),
                )
            }
        }

        // Pull-to-refresh around the appointment list only; the header and the CTAs stay outside it.
        PullToRefreshBox(
            isRefreshing = state.refreshing, onRefresh = vm::refresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // The empty message needs both not loading and no rows; during the first load, rows
            // are empty but loading is true, so the else branch renders an empty list rather than
            // the message.
            if (!state.loading && state.rows.isEmpty()) {
                // Scrollable empty state so the pull gesture still works.
                LazyColumn(Modifier.fillMaxSize()) {
                    item(content = ComposableSingletonsTodayScreen.emptyListRow)
                }
            } else {
                // The padded list with item spacing; its test id todayList exists only when there
                // are rows or a load is running.
                LazyColumn(
                    Modifier.fillMaxSize().automationId("todayList"),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Stable keys: rows keep their identity across refreshes.
                    val rows = state.rows
                    // The key is the row id as a string, and it falls back to the index i when the
                    // lookup yields null; rows is captured once so the count, keys and content all
                    // read the same list.
                    items(
                        count = rows.size,
                        key = ItemKeyLookup({ (it as TodayRow).id.toString() }, rows).let { keyAt -> { i: Int -> keyAt(i) ?: i } },
                        contentType = ItemContentTypeLookup(ItemsDefaultKey, rows),
                    ) { i -> TodayRowItemContent(rows, zone, vm)(this, i) }
                }
            }
        }

        // Bottom CTAs: Book and Walk-in.
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top) {
            // Both CTAs have weight 1 and fixed 56dp height, so they split the row width evenly.
            FilledTonalButton(onClick = onBook, modifier = Modifier.weight(1f).height(56.dp).automationId("btnBook"),
                shape = RoundedCornerShape(14.dp)) { Text(stringResource(R.string.svc_book_cta), fontWeight = FontWeight.Medium) }
            Button(onClick = onWalkIn, modifier = Modifier.weight(1f).height(56.dp).automationId("btnWalkIn"),
                shape = RoundedCornerShape(14.dp)) { Text(stringResource(R.string.svc_today_walk_in_cta), fontWeight = FontWeight.Bold) }
        }
    }

    // Row-action sheet for the selected appointment; the actions follow the row's flags.
    val selected = state.selected
    // The sheet exists only while state.selected is non-null, so it closes when the view model
    // clears the selection, not when the sheet hides itself.
    if (selected != null) {
        // Skipping the partially expanded state makes the sheet open fully, with every action
        // button visible at once.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // A swipe or outside tap reports the dismissal via vm.select(null), which clears the
        // selection that keeps the sheet shown.
        ModalBottomSheet(onDismissRequest = { vm.select(null) }, sheetState = sheetState) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
                // A null or blank name such as "  " falls back to the walk-in label, matching the
                // card.
                Text(selected.appointment.customerName?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.svc_walk_in_customer),
                    style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("${hhmm(selected.appointment.startTime, zone)} - ${selected.serviceName} - ${selected.providerName}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(4.dp)); StatusChipView(selected.chip)
                Spacer(Modifier.height(16.dp))
                if (selected.canStartSale) {
                    // The view model reports the result through the callback, and navigation to
                    // the sale happens only when ok is true.
                    Button(onClick = { vm.startSale(selected) { ok -> if (ok) onSaleReady() } }, modifier = Modifier.fillMaxWidth().height(56.dp).automationId("actStartSale"),
                        shape = RoundedCornerShape(14.dp)) { Text(stringResource(R.string.svc_start_sale_act), fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.height(8.dp))
                }
                // Each action appears only when its flag on the selected row allows it, so a row
                // can show anywhere from none to all four actions.
                if (selected.canCheckIn) {
                    FilledTonalButton(onClick = { vm.checkIn(selected) }, modifier = Modifier.fillMaxWidth().height(52.dp).automationId("actCheckIn"),
                        shape = RoundedCornerShape(14.dp)) { Text(stringResource(R.string.svc_check_in_act), fontWeight = FontWeight.Medium) }
                    Spacer(Modifier.height(8.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // true in the pair marks a no-show and false marks a cancel; the dialog reads
                    // this flag for its title and for which view model call to make.
                    if (selected.canNoShow) OutlinedButton(onClick = { pending = selected to true }, modifier = Modifier.weight(1f).height(48.dp).automationId("actNoShow")) {
                        Text(stringResource(R.string.svc_no_show_act)) }
                    if (selected.canCancel) OutlinedButton(onClick = { pending = selected to false }, modifier = Modifier.weight(1f).height(48.dp).automationId("actCancel")) {
                        Text(stringResource(R.string.svc_cancel_act)) }
                }
            }
        }
    }

    // pending is copied to a local val so that it can be destructured as a non-null value.
    val ask = pending
    if (ask != null) {
        val (row, isNoShow) = ask
        // The reason starts empty each time the dialog opens, and the keys also reset it if
        // pending switches to another row or kind while the dialog stays up.
        var reason by remember(row.id, isNoShow) { mutableStateOf("") }
        // Confirm is enabled only for a non-blank reason, so "   " keeps it disabled; "  late " is
        // sent as "late", and pending is cleared after either call.
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = { TextButton(onClick = {
                if (isNoShow) vm.noShow(row, reason.trim()) else vm.cancel(row, reason.trim()); pending = null
            }, enabled = reason.isNotBlank(), modifier = Modifier.automationId("btnReasonConfirm")) { Text(stringResource(R.string.svc_ok)) } },
            dismissButton = { TextButton(onClick = { pending = null }) { Text(stringResource(R.string.svc_cancel)) } },
            title = { Text(stringResource(if (isNoShow) R.string.svc_reason_no_show_title else R.string.svc_reason_cancel_title)) },
            text = { OutlinedTextField(reason, { reason = it }, modifier = Modifier.fillMaxWidth().automationId("reasonInput"),
                label = { Text(stringResource(R.string.svc_reason_hint)) }) },
        )
    }
}

/** One appointment card: time and minutes, customer with service and provider, status chip. */
@Composable
internal fun AppointmentCard(row: TodayRow, zone: ZoneId, onClick: () -> Unit) {
    // The whole card is clickable, and its test id carries the row id, so a row with id 42 gets
    // todayRow-42.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).automationId("todayRow-${row.id}"),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
        shadowElevation = 1.dp,
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fixed 56dp width keeps the times of all cards in one aligned column, whatever
            // the time text's length.
            Column(Modifier.width(56.dp)) {
                Text(hhmm(row.appointment.startTime, zone), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Shows the appointment duration through the svc_sell_minutes format.
                Text(stringResource(R.string.svc_sell_minutes, row.appointment.duration),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // Weight 1 gives this column all the width left after the time and the chip, and
            // single-line ellipsis keeps long names from pushing the chip off the card.
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(row.appointment.customerName?.takeIf { it.isNotBlank() } ?: stringResource(R.string.svc_walk_in_customer),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                Text("${row.serviceName} - ${row.providerName}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            Box { StatusChipView(row.chip) }
        }
    }
}
