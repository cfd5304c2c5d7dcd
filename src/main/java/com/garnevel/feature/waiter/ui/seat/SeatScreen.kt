/*
 * Renders the seating sheet for one table from the view model's state and sends every user action
 * back to it. Detail edits go through onDetailChange and seating through seatGuests. When the
 * state reports seated, the screen calls onSeated and then acknowledges with onSeatedHandled. A
 * local flag opens the waiter picker, and a pick is folded into the current detail through the
 * same onDetailChange path. A non-empty error string is shown as centered text in a full-size box
 * emitted before the sheet.
 */
package com.garnevel.feature.waiter.ui.seat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.fnbui.SeatSheet
import com.garnevel.core.fnbui.SeatSheetLabels
import com.garnevel.core.fnbui.WaiterPickerDialog
import com.garnevel.core.fnbui.WaiterPickerLabels
import com.garnevel.core.fnbui.withWaiter
import com.garnevel.feature.waiter.R

/**
 * Seating sheet for a table, with an optional waiter picker dialog; calls `vm.onAppear` on first composition.
 */
@Composable
fun SeatScreen(
    vm: SeatViewModel,
    onSeated: () -> Unit,
    onBack: () -> Unit,
) {
    // Collection is tied to the lifecycle, so state updates are not collected while the lifecycle
    // is below its active state.
    val state by vm.state.collectAsStateWithLifecycle()
    // This uses remember rather than a saved state, so the picker's open flag lasts across
    // recompositions but is lost if the composition is recreated.
    var showWaiterPicker by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { vm.onAppear() }
    // Keyed on seated, so navigation fires on the change from false to true, not on every
    // recomposition. onSeated runs before the view model is told the event was handled.
    LaunchedEffect(state.seated) {
        if (state.seated) {
            onSeated()
            vm.onSeatedHandled()
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // An empty string means there is no error, so nothing is drawn.
        if (state.error.isNotEmpty()) {
            Text(text = state.error, color = MaterialTheme.colorScheme.error)
        }
    }

    // For maxPax, a null or zero seating gives an empty label; a seating of 6 passes "6" into the
    // format string. onPickWaiter is null when vm.waiters() is empty, and that list is checked
    // again on each recomposition.
    SeatSheet(
        tableNo = state.tableNo,
        compStatus = state.zone,
        max = state.seating,
        options = state.options,
        storeId = state.storeId,
        state = state.detail,
        labels = SeatSheetLabels(
            title = stringResource(R.string.seat_title, state.tableNo),
            maxPax = if ((state.seating ?: 0) > 0) stringResource(R.string.seat_max_pax, "${state.seating}") else "",
            assignedWaiter = stringResource(R.string.seat_assigned_waiter),
            noWaiter = stringResource(R.string.seat_no_waiter),
            switchWaiter = stringResource(R.string.seat_switch_waiter),
            unlinkWaiter = stringResource(R.string.seat_unlink),
            guestCount = stringResource(R.string.seat_guest_count),
            quickGrid = stringResource(R.string.seat_quick_grid),
            demographics = stringResource(R.string.seat_demographics),
            guestsSelected = stringResource(R.string.seat_guests_selected),
            equipment = stringResource(R.string.seat_equipment),
            tags = stringResource(R.string.seat_tags),
            specialNote = stringResource(R.string.seat_note_hint),
            back = stringResource(R.string.setup_back),
            seatOnly = stringResource(R.string.seat_only),
            seatWithGuests = stringResource(R.string.waiter_seat_guests),
            close = stringResource(R.string.seat_close),
        ),
        onDetailChange = vm::onDetailChange,
        onPickWaiter = if (vm.waiters().isEmpty()) null else ({ showWaiterPicker = true }),
        onBack = onBack,
        onSeat = { vm.seatGuests() },
    )

    // Dismissing only clears the flag. A pick applies withWaiter to the current detail, sends the
    // result to onDetailChange, and then closes the dialog.
    if (showWaiterPicker) {
        WaiterPickerDialog(
            waiters = vm.waiters(),
            selectedId = state.detail.waiterId,
            labels = WaiterPickerLabels(
                title = stringResource(R.string.seat_assigned_waiter),
                clear = stringResource(R.string.seat_no_waiter),
                unlink = stringResource(R.string.seat_unlink),
                cancel = stringResource(R.string.setup_back),
                noWaiter = stringResource(R.string.seat_no_waiter),
            ),
            onDismiss = { showWaiterPicker = false },
            onPick = { waiterId, waiterName ->
                vm.onDetailChange(state.detail.withWaiter(waiterId, waiterName))
                showWaiterPicker = false
            },
        )
    }
}
