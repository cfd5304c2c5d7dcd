/*
 * Draws the seat sheet for one table and a waiter picker, both with no state of their own beyond
 * scroll position. Every control builds a new SeatDetail from the incoming state (withWaiter,
 * withMode, withPatrons, withCategory, withEquipment, toggleTag, withNote) and passes it to
 * onDetailChange. Nothing changes on screen until the caller feeds that value back as state. The
 * seating options are filtered for the store on every recomposition, and each empty list hides its
 * section. WaiterPickerDialog only reports a pick or a clear through onPick, so closing it is left
 * to the caller.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.SeatingOption
import com.garnevel.core.model.SeatingOptionKind
import java.util.UUID

/**
 * The seat/party sheet for one table: who waits on it, how many guests (a quick count or by
 * guest category), the equipment and tags the party needs, a note, then seat. Every change goes
 * out through [onDetailChange] and comes back as [state].
 *
 * [compStatus] is the table's zone, shown under the title; [max] its seating, when known.
 * [onPickWaiter] is null when there are no waiters to pick from.
 */
@Composable
fun SeatSheet(
    tableNo: String,
    compStatus: String?,
    max: Int?,
    options: List<SeatingOption>,
    storeId: UUID?,
    state: SeatDetail,
    labels: SeatSheetLabels,
    onDetailChange: (SeatDetail) -> Unit,
    onPickWaiter: (() -> Unit)?,
    onBack: () -> Unit,
    onSeat: () -> Unit,
) {
    // These three lists are recomputed from options and storeId on each recomposition; an empty
    // categories list also hides the mode chips below.
    val categories = options.guestCategoryNames(storeId)
    val equipment = options.forSeatSheet(storeId, SeatingOptionKind.Equipment)
    val tags = options.forSeatSheet(storeId, SeatingOptionKind.Tag)
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp).fnbTestTag("seatSheet-$tableNo"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(labels.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The subtitle joins the zone and the maxPax label with a spaced middle dot. A
                // null max counts as 0, so the label needs both non-blank text and max above 0.
                // For example, zone "Patio" with max 6 gives "Patio  ·  " plus the label, and with
                // max null gives just "Patio". If both parts drop out, no Text is drawn at all.
                listOfNotNull(compStatus?.takeIf { it.isNotBlank() }, labels.maxPax.takeIf { it.isNotBlank() && (max ?: 0) > 0 })
                    .takeIf { it.isNotEmpty() }
                    ?.let { Text(it.joinToString("  ·  "), style = MaterialTheme.typography.bodySmall) }
            }
            // Close and the Back button below both call onBack, so there is no separate dismiss
            // path.
            TextButton(onClick = onBack, modifier = Modifier.fnbTestTag("seatClose")) { Text(labels.close) }
        }

        // The waiter on the table, with switching and unlinking.
        Text(labels.assignedWaiter, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null waiterName falls back to the noWaiter label, even when a waiterId is set.
            Text(state.waiterName ?: labels.noWaiter, Modifier.weight(1f).fnbTestTag("seatWaiter"))
            // Switching is offered only when the caller passes a picker callback.
            if (onPickWaiter != null) TextButton(onClick = onPickWaiter, modifier = Modifier.fnbTestTag("seatSwitchWaiter")) { Text(labels.switchWaiter) }
            // Unlinking clears both id and name together and appears only while an id is set.
            if (state.waiterId != null) TextButton(onClick = { onDetailChange(state.withWaiter(null, null)) }) { Text(labels.unlinkWaiter) }
        }

        // How many guests: a quick count, or counted by guest category.
        Text(labels.guestCount, fontWeight = FontWeight.Bold)
        if (categories.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // withMode receives the category names as well, so the new state can be built
                // against the current category list.
                FilterChip(state.mode == GuestCountMode.Quick, { onDetailChange(state.withMode(GuestCountMode.Quick, categories)) }, { Text(labels.quickGrid) })
                FilterChip(state.mode == GuestCountMode.Demographics, { onDetailChange(state.withMode(GuestCountMode.Demographics, categories)) }, { Text(labels.demographics) })
            }
        }
        when (state.mode) {
            GuestCountMode.Quick -> FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A tile is selected only when patrons equals it exactly; a count typed in with
                // the counter that is not a tile leaves every chip unselected.
                SeatDetail.QUICK_TILES.forEach { n ->
                    FilterChip(state.patrons == n, { onDetailChange(state.withPatrons(n)) }, { Text("$n") }, Modifier.fnbTestTag("seatPatrons-$n"))
                }
                // The counter hands on patrons minus or plus one unchanged; this sheet sets no
                // bound, so any limit is up to withPatrons.
                Counter(state.patrons, "seatPatrons") { onDetailChange(state.withPatrons(it)) }
            }
            // A category with no entry in guestCounts shows 0 until its counter is first used.
            GuestCountMode.Demographics -> categories.forEach { name ->
                CountRow(name, state.guestCounts[name] ?: 0, "seatGuests-$name") { onDetailChange(state.withCategory(name, it)) }
            }
        }
        // Shows effectivePatrons rather than patrons, so the total follows whichever count mode is
        // in use.
        Text("${labels.guestsSelected}: ${state.effectivePatrons}", style = MaterialTheme.typography.bodySmall)

        if (equipment.isNotEmpty()) {
            Text(labels.equipment, fontWeight = FontWeight.Bold)
            // Equipment counts are keyed by option name, so two options with the same name share
            // one count.
            equipment.forEach { o ->
                CountRow(o.name, state.equipment[o.name] ?: 0, "seatEquipment-${o.name}") { onDetailChange(state.withEquipment(o.name, it)) }
            }
        }
        if (tags.isNotEmpty()) {
            Text(labels.tags, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A tag's chip state is whether its name is in state.tags; a tap toggles that
                // name.
                tags.forEach { o -> FilterChip(o.name in state.tags, { onDetailChange(state.toggleTag(o.name)) }, { Text(o.name) }) }
            }
        }
        // Each keystroke goes through onDetailChange, so the field shows only what the caller
        // returns as state.note.
        OutlinedTextField(
            value = state.note,
            onValueChange = { onDetailChange(state.withNote(it)) },
            placeholder = { Text(labels.specialNote) },
            modifier = Modifier.fillMaxWidth().fnbTestTag("seatNote"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) { Text(labels.back) }
            // Enabling depends on canSeat, and the label on hasSeatingDetail, so one button serves
            // both seating with guest details and seating alone.
            Button(
                onClick = onSeat,
                enabled = state.canSeat,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).fnbTestTag("seatConfirm"),
            ) { Text(if (state.hasSeatingDetail) labels.seatWithGuests else labels.seatOnly) }
        }
    }
}

/** A count with minus and plus. */
@Composable
private fun Counter(value: Int, tag: String, onChange: (Int) -> Unit) {
    // The test tags get "-minus" and "-plus" suffixes, so a CountRow's buttons share its row tag
    // as a prefix.
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { onChange(value - 1) }, modifier = Modifier.fnbTestTag("$tag-minus")) { Text("−") }
        Text("$value", fontWeight = FontWeight.Bold)
        TextButton(onClick = { onChange(value + 1) }, modifier = Modifier.fnbTestTag("$tag-plus")) { Text("+") }
    }
}

/**
 * A named row with a counter; the row carries tag, and its buttons carry tag-minus and tag-plus.
 */
@Composable
private fun CountRow(name: String, value: Int, tag: String, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fnbTestTag(tag)) {
        Text(name, Modifier.weight(1f))
        Counter(value, tag, onChange)
    }
}

/**
 * Picks the table's waiter from [waiters] (id and name), or none. [onPick] gets the id and the
 * name, both null for none.
 */
@Composable
fun WaiterPickerDialog(
    waiters: List<Pair<UUID, String>>,
    selectedId: UUID?,
    labels: WaiterPickerLabels,
    onDismiss: () -> Unit,
    onPick: (UUID?, String?) -> Unit,
) {
    // Picking a radio or Clear only calls onPick, and the dialog stays up until the caller stops
    // showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(labels.title) },
        text = {
            Column {
                // With no waiters the dialog shows the noWaiter text, and Clear still works.
                if (waiters.isEmpty()) Text(labels.noWaiter)
                waiters.forEach { (id, name) ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fnbTestTag("waiterPick-$id")) {
                        // A null selectedId leaves every radio unselected.
                        RadioButton(selected = id == selectedId, onClick = { onPick(id, name) })
                        Text(name)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onPick(null, null) }, modifier = Modifier.fnbTestTag("waiterPickClear")) { Text(labels.clear) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(labels.cancel) } },
    )
}
