/*
 * Shows the store's held orders and lets staff open or cancel them, start a new order, view cash
 * movements or close the till. The orders are loaded once, off the main thread, when the screen
 * enters composition, and today's shift figures are reloaded each time that list changes. A shared
 * clock moves forward once a minute so that every row's waiting time advances. Remembered holders
 * for the orders, the clock, the open row menu and the order being cancelled are passed to each
 * row's content, so a row can open the confirmation dialog shown at the bottom of QueueScreen.
 * Cancelling and closing the till each need a yes in a dialog before anything else runs.
 */
package com.garnevel.qsr.lite.ui.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.model.Ticket
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.cash.CashMovementListDialog
import com.garnevel.qsr.lite.R
import com.garnevel.qsr.lite.di.AppContainer
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Day label of an order held from an earlier day, e.g. "14 Dec". */
internal val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM")

/**
 * The order queue: the held orders of the store, oldest first, each with its number, how long it
 * has waited, its items and total. Tapping one opens it in the sale screen ([onOpen]); its menu
 * cancels it (after a yes). The header carries today's figures for the shift, the cash list and
 * closing the till; [onNewOrder] starts a fresh order.
 */
@Composable
fun QueueScreen(
    container: AppContainer,
    onOpen: () -> Unit,
    onNewOrder: () -> Unit,
    onCloseTill: () -> Unit,
    onBack: () -> Unit,
) {
    // Collected with the lifecycle and passed on to each row; this screen never reads it itself.
    val posState = container.posViewModel.state.collectAsStateWithLifecycle()
    // Starts empty, so the all-done card shows until the first load finishes, and it keeps showing
    // if that load fails.
    val orders = remember { mutableStateOf<List<Ticket>>(emptyList()) }
    // Set by the load's error branch and also handed to removeOrderFromQueue together with the
    // order list.
    val failed = remember { mutableStateOf(false) }
    // One shared clock for all rows, so every waiting time on screen is measured from the same
    // instant and only changes on the minute tick.
    val now = remember { mutableStateOf(OffsetDateTime.now()) }
    // Ids rather than tickets, so a row's menu and the cancel dialog still match the right order
    // after the list is replaced.
    val menuFor = remember { mutableStateOf<UUID?>(null) }
    // A non-null id shows the cancel dialog below; each of its buttons and its dismiss request set
    // it back to null.
    val cancelOrder = remember { mutableStateOf<UUID?>(null) }
    var moreOpen by remember { mutableStateOf(false) }
    var confirmCloseTill by remember { mutableStateOf(false) }
    var cashList by remember { mutableStateOf(false) }
    // Null hides the shift card, both before the first load and after a failed one.
    var shift by remember { mutableStateOf<ShiftToday?>(null) }
    val scope = rememberCoroutineScope()
    // Worked out once in the tenant's zone and passed to every row, so a screen left open past
    // midnight keeps the earlier date.
    val today = remember { LocalDate.now(container.tenantZone()) }

    // The Unit key runs the load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            orders.value = withContext(Dispatchers.IO) {
                // Only the held orders of the current till's store are fetched.
                container.queueOrders.pending(container.currentTill.storeId)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the load quietly instead
            // of showing the error line.
            throw e
        } catch (e: Exception) {
            // The list is left as it was, so on a first load the error text and the all-done card
            // appear together.
            failed.value = true
        }
    }
    // Keyed on the list itself, so the figures reload after the first load and after every removal
    // that replaces the list; any failure becomes null and hides the card.
    LaunchedEffect(orders.value) { shift = runCatching { loadShiftToday(container) }.getOrNull() }
    // The waiting times move on once a minute.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled at its delay, which happens when the
        // screen leaves composition.
        while (true) {
            // The first tick comes a full minute after entry, so an order that is 59 seconds old
            // shows under a minute until then.
            delay(60_000)
            now.value = OffsetDateTime.now()
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.queue_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            IconButton(
                onClick = onNewOrder,
                modifier = Modifier.automationId("btnQueueNew"),
                content = ComposableSingletonsQueueScreenKt.newOrderIcon,
            )
            // The Box anchors the dropdown to the overflow button, so the menu opens next to it.
            Box {
                IconButton(
                    onClick = { moreOpen = true },
                    modifier = Modifier.automationId("btnQueueMore"),
                    content = ComposableSingletonsQueueScreenKt.tillMoreIcon,
                )
                DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                    DropdownMenuItem(
                        text = ComposableSingletonsQueueScreenKt.cashListText,
                        onClick = { moreOpen = false; cashList = true },
                    )
                    DropdownMenuItem(
                        text = ComposableSingletonsQueueScreenKt.closeTillText,
                        onClick = { moreOpen = false; confirmCloseTill = true },
                    )
                }
            }
        }
        // The card is drawn only once the shift figures have loaded.
        shift?.let { ShiftTodayCard(it) }
        if (failed.value) {
            Text(
                stringResource(R.string.queue_error),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp).automationId("queueError"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        val list = orders.value
        // An empty list covers a truly empty queue, a load still in progress and a failed load
        // alike.
        if (list.isEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(12.dp).automationId("queueAllDone"),
                content = ComposableSingletonsQueueScreenKt.allDoneCardContent,
            )
        } else {
            LazyColumn(Modifier.fillMaxWidth().weight(1f).automationId("queueList")) {
                // Rows are keyed by ticket id, so a row keeps its state when others are removed or
                // the list is reloaded.
                items(
                    count = list.size,
                    key = QueueItemKey({ (it as Ticket).ticketId.toString() }, list),
                    contentType = QueueItemContentType(NoQueueItemKey, list),
                ) { index ->
                    QueueItemContent(list, index, today, container, onOpen, posState, now, menuFor, cancelOrder)
                }
            }
        }
    }

    // The order is looked up in the current list; if it has gone meanwhile, the yes button only
    // closes the dialog.
    cancelOrder.value?.let { id ->
        val order = orders.value.firstOrNull { it.ticketId == id }
        AlertDialog(
            onDismissRequest = { cancelOrder.value = null },
            title = ComposableSingletonsQueueScreenKt.cancelOrderTitle,
            text = { Text(stringResource(R.string.queue_cancel_confirm)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        cancelOrder.value = null
                        if (order != null) scope.launch { removeOrderFromQueue(container, order, orders, failed) }
                    },
                    modifier = Modifier.automationId("btnQueueCancelYes"),
                    content = ComposableSingletonsQueueScreenKt.cancelOrderYes,
                )
            },
            dismissButton = {
                TextButton(onClick = { cancelOrder.value = null }, content = ComposableSingletonsQueueScreenKt.cancelOrderNo)
            },
        )
    }

    // onCloseTill is called only after the yes, and the flag is cleared first so the dialog does
    // not come back.
    if (confirmCloseTill) {
        AlertDialog(
            onDismissRequest = { confirmCloseTill = false },
            title = ComposableSingletonsQueueScreenKt.closeTillText,
            text = ComposableSingletonsQueueScreenKt.closeTillConfirmText,
            confirmButton = {
                TextButton(
                    onClick = { confirmCloseTill = false; onCloseTill() },
                    modifier = Modifier.automationId("btnQueueCloseTillYes"),
                    content = ComposableSingletonsQueueScreenKt.closeTillYes,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmCloseTill = false }, content = ComposableSingletonsQueueScreenKt.closeTillNo)
            },
        )
    }

    // The dialog loads its own entries through the view model's till cash movements function.
    if (cashList) {
        CashMovementListDialog(load = container.posViewModel::tillCashMovements, onDismiss = { cashList = false })
    }
}

/** Today's figures for the shift: orders, takings, the average wait and the orders per hour. */
@Composable
private fun ShiftTodayCard(shift: ShiftToday) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).automationId("queueShift"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(stringResource(R.string.queue_shift_title), style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The count both picks the plural form and fills in the number, for example "1 order"
            // or "5 orders".
            Text(pluralStringResource(R.plurals.queue_shift_orders, shift.orders, shift.orders))
            MoneyText(shift.takings, style = MaterialTheme.typography.bodyLarge)
        }
        // The average wait line is left out when there is no average to show.
        shift.averageWait?.let { wait ->
            Text(
                stringResource(R.string.queue_shift_average_wait, waitingText(wait)),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // One line per hour entry, with the count added after two spaces, for example hour 9 with
        // 4 orders gives the hour label followed by "  4".
        shift.perHour.forEach { (hour, count) ->
            Text(
                stringResource(R.string.queue_hour, hour) + "  " + count,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** How long an order taken at [since] has been waiting at [now]. */
@Composable
internal fun WaitingFor(since: OffsetDateTime, now: OffsetDateTime) {
    // If since is later than now, the duration is negative and shows as under a minute.
    Text(
        waitingText(Duration.between(since, now)),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Under a minute, whole minutes, or hours and minutes. */
@Composable
private fun waitingText(wait: Duration): String = when {
    // Both toMinutes and toHours cut off any part unit, so 59 seconds gives 0 minutes and is shown
    // as under a minute.
    wait.toMinutes() < 1 -> stringResource(R.string.queue_under_a_minute)
    // 45 minutes gives 0 hours, so it is shown as 45 min; 135 minutes falls to the branch below as
    // 2 hours and 135 % 60 = 15 minutes.
    wait.toHours() < 1 -> stringResource(R.string.queue_waiting_min, wait.toMinutes().toInt())
    else -> stringResource(R.string.queue_waiting_hr, wait.toHours().toInt(), (wait.toMinutes() % 60).toInt())
}

/** The empty queue's mark: a plain burger of three stacked bars. */
@Composable
internal fun BurgerMark() {
    // The three bars are stacked with a 3dp gap and centred, so the wider 48dp middle bar sticks
    // out past the 44dp buns.
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Only the top corners are rounded, with a radius of half the width, which gives the top
        // bun its dome.
        Box(Modifier.width(44.dp).height(14.dp).background(MaterialTheme.colorScheme.tertiary, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)))
        Box(Modifier.width(48.dp).height(8.dp).background(MaterialTheme.colorScheme.secondary, RoundedCornerShape(4.dp)))
        // Only the bottom corners are rounded, which gives the flat-topped bottom bun.
        Box(Modifier.width(44.dp).height(8.dp).background(MaterialTheme.colorScheme.tertiary, RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp)))
    }
}
