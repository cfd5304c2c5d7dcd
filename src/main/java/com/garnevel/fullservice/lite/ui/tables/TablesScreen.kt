/*
 * Draws the tables home from TablesViewModel state: a header with the till number, the host's sync
 * slot, then either a spinner or the floor. Taps leave through callbacks: a table tile's String
 * goes to onOpenTable, and the takeaway row opens a bottom sheet after asking the view model to
 * load takeaway data. The sheet lists each open takeaway order or starts a new one under a typed
 * name, and closes itself before calling onOpenTakeaway.
 */
package com.garnevel.fullservice.lite.ui.tables

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.liteui.LiteCounterHeader
import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.TableSession
import com.garnevel.core.posui.automationId
import com.garnevel.fullservice.lite.R

/**
 * The Tables home: the floor of the store's tables (free, or occupied with their held order) and
 * the takeaway row. A table tile opens its order through [onOpenTable]; the takeaway row opens a
 * sheet listing the open takeaway orders, each continued through [onOpenTakeaway], plus a new
 * takeaway under a name.
 */
@Composable
fun TablesScreen(
    vm: TablesViewModel,
    onOpenTable: (String) -> Unit,
    onOpenTakeaway: (table: DiningTable, session: TableSession?, name: String, label: String) -> Unit,
    counterSync: @Composable () -> Unit = {},
) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Sheet visibility is local to this screen, not part of the view-model state.
    var takeawayOpen by remember { mutableStateOf(false) }
    // Paint from the local mirror, then from the server's tables.
    LaunchedEffect(Unit) { vm.refresh() }
    // Seated minutes are measured from the moment the floor was last painted.
    val nowMs = remember(state.tables) { System.currentTimeMillis() }

    Column(Modifier.fillMaxSize()) {
        LiteCounterHeader {
            Text(
                stringResource(R.string.tables_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // The till number is shown only when tillNo is not blank.
            if (state.tillNo.isNotBlank()) {
                Text(
                    stringResource(R.string.pos_till_number, state.tillNo),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        counterSync()
        // The spinner shows only on a load with nothing to paint yet; a refresh over existing
        // tables keeps the floor visible.
        if (state.loading && state.tables.isEmpty()) {
            Column(Modifier.fillMaxWidth().weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(Modifier.padding(24.dp))
            }
        } else {
            TablesFloor(
                tables = state.tables,
                takeawayOpen = state.takeawayOrders.size,
                nowMs = nowMs,
                onOpenTable = onOpenTable,
                onTakeaway = {
                    takeawayOpen = true
                    vm.loadTakeaway()
                },
                modifier = Modifier.fillMaxWidth().weight(1f).automationId("tablesFloor"),
            )
        }
    }

    // Both open and cancel close the sheet before calling out, so it is gone when navigation
    // happens.
    if (takeawayOpen) {
        ModalBottomSheet(onDismissRequest = { takeawayOpen = false }) {
            TakeawaySheet(
                state = state,
                onOpen = { table, session, name, label ->
                    takeawayOpen = false
                    onOpenTakeaway(table, session, name, label)
                },
                onCancel = { takeawayOpen = false },
            )
        }
    }
}

/** The takeaway orders still open on the takeaway table, and a new order under a name. */
@Composable
private fun TakeawaySheet(
    state: TablesUiState,
    onOpen: (DiningTable, TableSession?, String, String) -> Unit,
    onCancel: () -> Unit,
) {
    // The typed name lives only in the sheet and starts empty each time the sheet enters
    // composition.
    var name by remember { mutableStateOf("") }
    // Read in composable scope so the click lambda below can use it.
    val newLabel = stringResource(R.string.takeaway_new_order)
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.takeaway_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        val table = state.takeawayTable
        when {
            // Spinner only while resolving with no table yet; if resolving ends without a table,
            // or takeawayUnavailable is set, the error shows instead.
            state.resolvingTakeaway && table == null -> CircularProgressIndicator()
            state.takeawayUnavailable || table == null -> Text(
                stringResource(R.string.takeaway_unavailable),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.automationId("takeawayUnavailable"),
            )
            else -> {
                // An existing order reopens with its session, its notes as the name (empty when
                // null) and its label.
                state.takeawayOrders.forEach { order ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable { onOpen(table, order.session, order.session.notes.orEmpty(), order.label) }
                            .automationId("takeawayOrder-${order.session.tableSessionId}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(order.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        // itemCount picks the plural form and is also the format argument.
                        Text(
                            pluralStringResource(R.plurals.table_item_count, order.itemCount, order.itemCount),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.takeaway_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().automationId("takeawayName"),
                )
                // A new order has no session; the label is the trimmed name, or the new-order text
                // when blank, while the name is passed untrimmed: " Window 2 " gives name " Window
                // 2 " and label "Window 2".
                Button(
                    onClick = { onOpen(table, null, name, name.trim().ifBlank { newLabel }) },
                    modifier = Modifier.fillMaxWidth().automationId("btnTakeawayNew"),
                ) { Text(stringResource(R.string.takeaway_new)) }
            }
        }
        // Cancel shows under every branch, including the spinner and the unavailable note.
        TextButton(onClick = onCancel, modifier = Modifier.automationId("btnTakeawayCancel")) {
            Text(stringResource(R.string.takeaway_cancel))
        }
    }
}
