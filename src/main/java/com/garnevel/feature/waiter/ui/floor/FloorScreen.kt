/*
 * Renders the waiter's floor from FloorViewModel's state and turns taps into view-model calls or
 * navigation callbacks. The state and the F&B mode mismatch are collected as flows, and the screen
 * reads zones, tiles, loading and empty flags, the notice, the takeaway list and the drawer flag
 * from that state. A table tap asks the view model for a target. An order target opens the table.
 * A seat target either seats at once, when the store skips the seating form, or goes to the
 * new-order path. The takeaway dialog overlays the floor while its flag is set, and each recall or
 * new takeaway updates the view model before navigating.
 */
package com.garnevel.feature.waiter.ui.floor

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.fnbui.FloorTile
import com.garnevel.core.fnbui.TableTarget
import com.garnevel.feature.waiter.R
import com.garnevel.feature.waiter.WaiterFlavor
import com.garnevel.feature.waiter.ui.automationId
import com.garnevel.feature.waiter.ui.statusColor
import com.garnevel.feature.waiter.ui.statusLabel

/**
 * The live floor: the store's tables by zone with their session state, the takeaway drawer, and
 * the waiter's switch / settings actions. The floor reloads each time the screen resumes and on
 * "Sync tables", so other devices' seatings and orders show without a push.
 */
@Composable
internal fun FloorScreen(
    viewModel: FloorViewModel,
    appMark: Painter,
    onNewOrder: () -> Unit,
    onOpenTable: () -> Unit,
    onOpenSettings: () -> Unit,
    onSwitchWaiter: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so the floor
    // only recomposes from state while it is visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // This is null until the store's settings load; only true shows the wrong-app warning, so null
    // and false render the same.
    val mismatch by viewModel.fnbModeMismatch.collectAsStateWithLifecycle()

    // Every resume reloads the floor, so changes made on other devices appear on return.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the owner, so a new lifecycle owner drops the old registration and
    // registers the observer again.
    DisposableEffect(lifecycleOwner) {
        // Adding an observer to a lifecycle that is already resumed replays ON_RESUME to it, so
        // this also performs the first load when the screen is composed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // A table seated without the form goes straight on to its order.
    LaunchedEffect(state.seated) {
        // The effect reruns whenever seated changes, and it does nothing when seated turns back to
        // false.
        if (state.seated) {
            // The flag is cleared before navigating. Otherwise it would stay true and the effect
            // would open the table again each time the screen re-enters composition.
            viewModel.onSeatedHandled()
            onOpenTable()
        }
    }

    // The view model decides the target from the tile; this lambda only maps that decision onto
    // navigation.
    val onTile: (FloorTile) -> Unit = { tile ->
        when (viewModel.onTableTapped(tile)) {
            TableTarget.Order -> onOpenTable()
            // When the form is skipped, no navigation happens here. It happens later, once the
            // view model sets state.seated and the LaunchedEffect above reacts.
            TableTarget.Seat -> if (viewModel.skipSeatingForm()) viewModel.seatWithoutForm(tile) else onNewOrder()
        }
    }

    Column(Modifier.fillMaxSize().automationId("floorScreen")) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The mark is decorative, so a null content description keeps screen readers from
            // announcing it.
            Image(appMark, contentDescription = null, modifier = Modifier.size(32.dp))
            Column(Modifier.weight(1f)) {
                Text(state.waiterName, fontWeight = FontWeight.Bold, modifier = Modifier.automationId("floorWaiter"))
                Text(viewModel.storeName, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onSwitchWaiter, modifier = Modifier.automationId("floorSwitchWaiter")) {
                Text(stringResource(R.string.seat_switch_waiter))
            }
            TextButton(onClick = onOpenSettings, modifier = Modifier.automationId("floorSettings")) {
                Text(stringResource(R.string.setup_settings))
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Sync calls the same refresh that every resume calls.
            OutlinedButton(
                onClick = { viewModel.refresh() },
                modifier = Modifier.automationId("floorSync"),
                content = ComposableSingletonsFloorScreenKt.syncTablesContent,
            )
            if (state.showTakeaway) {
                Button(
                    onClick = { OpenTakeawayDrawerRef(viewModel)() },
                    modifier = Modifier.automationId("floorTakeaway"),
                ) { ComposableSingletonsFloorScreenKt.takeawayOrdersTitle() }
            }
        }
        // The check is against true because the mismatch is nullable while the store is still
        // unknown.
        if (mismatch == true) {
            // FullService shows its own wrong-app text, and every other flavor shows the campur
            // text.
            Text(
                stringResource(
                    if (viewModel.flavor == WaiterFlavor.FullService) R.string.waiter_wrong_app_full_service
                    else R.string.waiter_wrong_app_campur,
                ),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        // An empty notice means there is nothing to report; any other text is shown in the error
        // colour.
        if (state.notice.isNotEmpty()) {
            Text(
                state.notice,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp).automationId("floorNotice"),
            )
        }
        Box(Modifier.fillMaxSize()) {
            // The order of these branches matters. A reload while tables are already shown keeps
            // the list, because the spinner needs zones to be empty.
            when {
                // The spinner appears only on a first load, when there are no zones to show yet.
                state.loading && state.zones.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                // The empty message waits for loading to finish, so it does not flash during a
                // reload.
                state.empty && !state.loading ->
                    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.waiter_no_tables), fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.waiter_no_tables_subtitle))
                    }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A zone with a blank name still lists its tiles, just without a heading.
                    state.zones.forEach { zone ->
                        if (zone.name.isNotBlank()) Text(zone.name, style = MaterialTheme.typography.titleMedium)
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each card's click passes its own tile to onTile.
                            zone.tiles.forEach { tile -> FloorTableCard(tile, onClick = { onTile(tile) }) }
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column, so it overlays the whole floor.
    if (state.takeawayDrawerOpen) {
        AlertDialog(
            onDismissRequest = { viewModel.closeTakeawayDrawer() },
            title = ComposableSingletonsFloorScreenKt.takeawayOrdersTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // An empty list shows a message, but the dialog still offers the new-takeaway
                    // button.
                    if (state.takeaway.isEmpty()) Text(stringResource(R.string.waiter_no_takeaway))
                    state.takeaway.forEach { order ->
                        val label = order.callNo ?: order.session.tableSessionId.toString().take(8)
                        // The label is the call number if there is one, else the first 8
                        // characters of the session UUID, which is its first hyphen-free group.
                        // The same label forms the automation id.
                        Text(
                            "$label · ${order.itemCount} ${stringResource(R.string.waiter_items)}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The takeaway is recalled before navigating, so the order
                                    // screen opens on this session.
                                    viewModel.recallTakeaway(order)
                                    onOpenTable()
                                }
                                .padding(vertical = 8.dp)
                                .automationId("takeaway-$label"),
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.startTakeaway()
                        onOpenTable()
                    },
                    modifier = Modifier.automationId("takeawayNew"),
                    content = ComposableSingletonsFloorScreenKt.newTakeawayLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.closeTakeawayDrawer() },
                    content = ComposableSingletonsFloorScreenKt.cancelLabel,
                )
            },
        )
    }
}

/** One table tile: its number and state, tinted with the state's colour. */
@Composable
private fun FloorTableCard(tile: FloorTile, onClick: () -> Unit) {
    // One status colour serves both uses: the card fill at 15% alpha and the status label at full
    // strength.
    val colour = statusColor(tile.status)
    // The fixed 104 by 72 dp size lets FlowRow wrap the tiles into an even grid.
    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(containerColor = colour.copy(alpha = 0.15f)),
        modifier = Modifier.size(width = 104.dp, height = 72.dp).automationId("table-${tile.table.no}"),
    ) {
        Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.SpaceBetween) {
            // Color.Unspecified lets the table number take the card's content colour rather than
            // the status tint.
            Text(tile.table.no, fontWeight = FontWeight.Bold, color = Color.Unspecified)
            Text(statusLabel(tile.status), color = colour, style = MaterialTheme.typography.bodySmall)
        }
    }
}
