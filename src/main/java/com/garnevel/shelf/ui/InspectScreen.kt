/*
 * Draws the shelf inspection flow as one scrolling column whose lower part switches on the view
 * model's current step: Fixtures, Shelf, Basket and Done. The screen only renders the
 * lifecycle-collected InspectState and forwards each tap, scan, keypad press and claim to
 * InspectViewModel, which produces the next state and step. Both system back and the header arrow
 * first ask the view model to step back, and inspection is left only when it declines. The notice
 * banner and the cached-data banner sit above whichever step is showing.
 */
package com.garnevel.shelf.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.stockops.automationId
import com.garnevel.shelf.R
import com.garnevel.shelf.domain.ShelfDot
import com.garnevel.shelf.domain.dotOf
import com.garnevel.shelf.domain.knownQty
import com.garnevel.shelf.domain.needsReason
import com.garnevel.shelf.domain.reasonsFor
import com.garnevel.shelf.domain.worstDot

/**
 * Walk the shop and say what the shelves hold: pick a shelf (or scan it), count its
 * compartments, then claim the refills the counts call for as one basket. [onBack] leaves
 * inspection; [online] and [hardwareScanner] shape the claim and the scan panel.
 */
@Composable
fun InspectScreen(
    inspect: InspectViewModel,
    online: Boolean,
    imageBaseUrl: String?,
    hardwareScanner: Boolean,
    onBack: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so the
    // screen does not react to updates while it is hidden.
    val state by inspect.state.collectAsStateWithLifecycle()
    // back() returning true means the view model handled it within inspection, for example by
    // stepping back. Only a false result calls onBack. The same lambda serves system back and the
    // arrow, so both behave the same way.
    val goBack = { if (!inspect.back()) onBack() }
    // While this composable is in composition, it intercepts system back so the press goes through
    // goBack instead of popping the screen directly.
    BackHandler { goBack() }
    // Padding comes after verticalScroll, so it lies inside the scrolled content and scrolls with
    // it. Long fixture lists and the keypad stay reachable by scrolling.
    Column(
        Modifier.fillMaxSize().background(ShelfColors.Ground).verticalScroll(rememberScrollState()).padding(16.dp)
            .automationId("inspectScreen"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = goBack,
                modifier = Modifier.automationId("inspectBack"),
                content = `ComposableSingletons$InspectScreensKt`.backIcon.content(),
            )
            // The when has no else branch, so it must cover every InspectStep. A new step will not
            // compile until it gets a title here.
            Text(
                stringResource(
                    when (state.step) {
                        InspectStep.Fixtures -> R.string.shelf_inspect_title
                        InspectStep.Shelf -> R.string.shelf_inspect_shelf_title
                        InspectStep.Basket -> R.string.shelf_basket_title
                        InspectStep.Done -> R.string.shelf_report_done
                    },
                ),
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                color = ShelfColors.Text,
            )
        }
        // Text and tone are both chosen by notice type. Saved with lines = 3 gives the plural
        // saved text plus " (3)". SavedReview also appends " · ", the review plural and its count.
        // Tapping the banner calls clearNotice to dismiss it.
        state.notice?.let { notice ->
            Banner(
                message = when (notice) {
                    is InspectNotice.Saved -> pluralStringResource(R.plurals.shelf_inspect_saved, notice.lines, notice.lines) + " (${notice.lines})"
                    is InspectNotice.SavedReview -> pluralStringResource(R.plurals.shelf_inspect_saved, notice.lines, notice.lines) +
                        " (${notice.lines}) · " + pluralStringResource(R.plurals.shelf_inspect_review_tail, notice.review, notice.review) + " (${notice.review})"
                    is InspectNotice.Queued -> pluralStringResource(R.plurals.shelf_inspect_queued, notice.lines, notice.lines) + " (${notice.lines})"
                    is InspectNotice.Refused -> notice.message.text()
                },
                tone = when (notice) {
                    is InspectNotice.Saved -> Tone.Ok
                    is InspectNotice.SavedReview -> Tone.Info
                    is InspectNotice.Queued -> Tone.Pending
                    is InspectNotice.Refused -> Tone.Err
                },
                modifier = Modifier.clickable(onClick = inspect::clearNotice).automationId("inspectNotice"),
            )
        }
        // This banner depends only on fromCache, not on the step, so it stays visible across every
        // step.
        if (state.fromCache) Banner(message = stringResource(R.string.shelf_inspect_cached), tone = Tone.Pending)
        // Done receives onBack itself, so its back action leaves inspection directly without
        // calling inspect.back().
        when (state.step) {
            InspectStep.Fixtures -> FixturesStep(state, inspect, hardwareScanner)
            InspectStep.Shelf -> ShelfStep(state, inspect)
            InspectStep.Basket -> BasketStep(state, inspect, online)
            InspectStep.Done -> DoneSummaryStep(state, inspect, onBack)
        }
    }
}

/** Every fixture's shelves with their worst dot; scanning or tapping a shelf opens it. */
@Composable
private fun ColumnScope.FixturesStep(state: InspectState, inspect: InspectViewModel, hardwareScanner: Boolean) {
    Text(stringResource(R.string.shelf_inspect_intro), color = ShelfColors.Muted)
    ScanPanel(
        hint = stringResource(R.string.shelf_inspect_scan_hint),
        feedback = state.scanFeedback,
        hardwareScanner = hardwareScanner,
        onCode = inspect::onScan,
    )
    // The loading line appears only while there are no balances yet. A reload over balances
    // already shown does not replace them with this text.
    if (state.loading && state.balances.isEmpty()) Text(stringResource(R.string.shelf_sending), color = ShelfColors.Muted)
    // A fixture with label "A" and zone "Front" is headed "A · Front". A null zone leaves just
    // "A".
    state.fixtures.forEach { fixture ->
        SectionLabel(fixture.label + (fixture.zone?.let { " · $it" } ?: ""))
        fixture.shelves.forEach { row ->
            ShelfCard(Modifier.clickable { inspect.openShelf(row.code) }.automationId("shelf_" + row.code)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CodeText(row.code, Modifier.weight(1f))
                    // The chip shows worstDot for the row, computed against the entries counted so
                    // far in this session, so it updates as compartments are counted.
                    DotChip(worstDot(row, state.entries))
                }
                // Product names are joined with joinToString's default ", " separator.
                Text(row.compartments.joinToString { it.productName }, color = ShelfColors.Text)
            }
        }
    }
    // The button also shows when only notInBackroom is non-empty, so those products can be
    // reviewed even with no claimable items.
    if (state.basket.items.isNotEmpty() || state.basket.notInBackroom.isNotEmpty()) {
        PrimaryAction(stringResource(R.string.shelf_basket_bar), onClick = inspect::toBasket, automationId = "btnBasket")
    }
}

/** The open shelf's compartments; the selected one is counted on the keypad. */
@Composable
private fun ColumnScope.ShelfStep(state: InspectState, inspect: InspectViewModel) {
    // Without an open shelf, this step renders nothing.
    val shelf = state.shelf ?: return
    CodeText(shelf.code)
    shelf.compartments.forEach { b ->
        val entry = state.entries[b.locationCode]
        val selected = state.selected == b.locationCode
        ShelfCard(
            Modifier.clickable { inspect.select(b.locationCode) }.automationId("slot_" + b.locationCode),
            pending = selected,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(b.productName, fontWeight = FontWeight.ExtraBold, color = ShelfColors.Text, modifier = Modifier.weight(1f))
                // dotOf receives the counted quantity when there is one, and null otherwise.
                DotChip(dotOf(b, entry?.quantity))
            }
            CodeText(b.locationCode)
            // With knownQty 4, target 10 and a count of 2, this reads as last-known 4 · target 10
            // · counted 2. The counted part is dropped when there is no entry.
            Text(
                stringResource(R.string.shelf_inspect_we_last_knew) + ": " + knownQty(b) +
                    " · " + stringResource(R.string.shelf_target) + ": " + b.target +
                    (entry?.let { " · " + stringResource(R.string.shelf_inspect_counted) + ": " + it.quantity } ?: ""),
                color = ShelfColors.Muted,
            )
        }
    }
    // The count controls appear only while a compartment is selected.
    val balance = state.selectedBalance
    if (balance != null) {
        Text(stringResource(R.string.shelf_inspect_on_shelf_now) + " · " + balance.locationCode, fontWeight = FontWeight.Bold)
        CountDisplay(state.entryText)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The three quick buttons share the row equally through weight(1f).
            OutlinedButton(onClick = sameAsBeforeRef(inspect), modifier = Modifier.weight(1f)) { Text(stringResource(R.string.shelf_inspect_same)) }
            OutlinedButton(onClick = fullRef(inspect), modifier = Modifier.weight(1f)) { Text(stringResource(R.string.shelf_inspect_full)) }
            OutlinedButton(onClick = emptyRef(inspect), modifier = Modifier.weight(1f)) { Text(stringResource(R.string.shelf_inspect_empty)) }
        }
        CountPad(keyRef(inspect))
        // A null entryValue means no usable count has been typed. It hides the reason prompt and
        // disables Save.
        val entered = state.entryValue
        // The reason prompt appears only when needsReason flags the gap between the known quantity
        // and the entered count. With known 4 and entered 6, the heading asks why there are more.
        // An entry not above the known quantity asks why there are fewer.
        if (entered != null && needsReason(knownQty(balance), entered)) {
            Text(
                stringResource(if (entered > knownQty(balance)) R.string.shelf_inspect_why_more else R.string.shelf_inspect_why_fewer),
                fontWeight = FontWeight.Bold,
            )
            // The offered reasons come from reasonsFor with the same two quantities. The
            // highlighted chip is effectiveReason(). Labels go through whyRes, which maps any
            // unknown code to the generic "other" text.
            ChoiceChips(reasonsFor(knownQty(balance), entered), inspect.effectiveReason(), ::whyRes, inspect::chooseReason)
        }
        PrimaryAction(
            stringResource(R.string.shelf_save_count),
            onClick = saveEntryRef(inspect),
            enabled = entered != null,
            automationId = "btnSaveEntry",
        )
    }
    // The estimates count shows only when positive, as the plural text plus the number in
    // parentheses.
    if (state.estimatesLeft > 0) {
        Text(pluralStringResource(R.plurals.shelf_inspect_estimates_left, state.estimatesLeft, state.estimatesLeft) + " (${state.estimatesLeft})", color = ShelfColors.Muted)
    }
    // All-OK is always offered on this step, whether or not any compartment was counted.
    OutlinedButton(
        onClick = inspect::allOk,
        modifier = Modifier.automationId("btnAllOk"),
        content = `ComposableSingletons$InspectScreensKt`.allOkText,
    )
    // Unlike the fixtures step, this step shows the basket button unconditionally.
    PrimaryAction(stringResource(R.string.shelf_basket_bar), onClick = inspect::toBasket, automationId = "btnBasket")
}

/** The refills the counts call for, each clamped to what the backroom has free, and the claim. */
@Composable
private fun ColumnScope.BasketStep(state: InspectState, inspect: InspectViewModel, online: Boolean) {
    val basket = state.basket
    Text(stringResource(R.string.shelf_basket_intro), color = ShelfColors.Muted)
    // The empty note shows, but the not-in-backroom list and the claim bar below still render.
    if (basket.items.isEmpty()) Text(stringResource(R.string.shelf_basket_empty), color = ShelfColors.Muted)
    basket.items.forEach { item ->
        ShelfCard(Modifier.automationId("basket_" + item.balance.locationCode)) {
            Text(item.balance.productName, fontWeight = FontWeight.ExtraBold, color = ShelfColors.Text)
            // This line shows what the backroom has free for this location next to its code.
            CodeText(item.balance.locationCode + " · " + stringResource(R.string.shelf_basket_free) + " " + item.free)
            // Stepper changes go to setQty, keyed by location code. The displayed value comes back
            // from the new state, not from local state.
            Stepper(
                label = stringResource(R.string.shelf_to_move),
                value = item.quantity,
                onChange = { inspect.setQty(item.balance.locationCode, it) },
                more = stringResource(R.string.shelf_one_more),
                fewer = stringResource(R.string.shelf_one_fewer),
            )
        }
    }
    // Products not in the backroom are listed as code · name with no controls, so they cannot be
    // adjusted here.
    if (basket.notInBackroom.isNotEmpty()) {
        SectionLabel(stringResource(R.string.shelf_basket_not_in_backroom))
        Text(stringResource(R.string.shelf_basket_not_in_backroom_note), color = ShelfColors.Muted)
        basket.notInBackroom.forEach { CodeText(it.locationCode + " · " + it.productName) }
    }
    // Being offline only adds this banner. The claim button's enabled condition does not read
    // online.
    if (!online) Banner(message = stringResource(R.string.shelf_basket_offline), tone = Tone.Pending)
    state.claimError?.let { Banner(message = it.text(), tone = Tone.Err, modifier = Modifier.automationId("claimError")) }
    // The unit total is basket.units, shown through the plural resource.
    Text(pluralStringResource(R.plurals.shelf_n_units, basket.units, basket.units), color = ShelfColors.Text)
    // The label and the enabled check count basket.lines, not the item cards above. While claiming
    // is true, the button stays disabled, which blocks a second claim during one in flight.
    PrimaryAction(
        pluralStringResource(R.plurals.shelf_basket_claim, basket.lines.size, basket.lines.size) + " (${basket.lines.size})",
        onClick = inspect::claim,
        enabled = basket.lines.isNotEmpty() && !state.claiming,
        automationId = "btnClaimBasket",
    )
}

/** What the claim gave: the tasks now held, what was refused, and the session's counts. */
@Composable
private fun ColumnScope.DoneSummaryStep(state: InspectState, inspect: InspectViewModel, onBack: () -> Unit) {
    // Without a done result, this step renders nothing.
    val done = state.done ?: return
    // The title counts the claimed tasks. The message joins counts saved, hand restocks and units
    // with " · ".
    Banner(
        title = pluralStringResource(R.plurals.shelf_done_refills, done.claimed.size, done.claimed.size) + " (${done.claimed.size})",
        message = stringResource(R.string.shelf_done_counts_saved) + ": " + done.countsSaved +
            " · " + stringResource(R.string.shelf_done_hand_restocks) + ": " + done.handRestocks +
            " · " + stringResource(R.string.shelf_done_units) + ": " + done.units,
        tone = Tone.Ok,
        modifier = Modifier.automationId("inspectDone"),
    )
    done.claimed.forEach { task ->
        ShelfCard(Modifier.automationId("claimed_" + task.locationCode)) {
            Text(task.productName, fontWeight = FontWeight.ExtraBold, color = ShelfColors.Text)
            // stripTrailingZeros followed by toPlainString shows 5.00 as "5" and 1E+1 as "10",
            // never in exponent form.
            CodeText(task.locationCode + " · " + task.suggested.stripTrailingZeros().toPlainString())
            SecondaryAction(stringResource(R.string.shelf_done_go_to_task), onClick = { inspect.goToTask(task) })
        }
    }
    // The header shows only when something was refused. The capped lines below print even without
    // it.
    if (done.refused.isNotEmpty()) SectionLabel(stringResource(R.string.shelf_done_not_claimed))
    // Refused pairs print as location · message in the error color. Capped pairs follow in the
    // muted color.
    done.refused.forEach { (location, message) -> Text("$location · " + message.text(), color = ShelfColors.OnErr) }
    done.capped.forEach { (location, message) -> Text("$location · " + message.text(), color = ShelfColors.Muted) }
    if (done.heldByMe.isNotEmpty()) {
        // Only the location keys of heldByMe are listed, joined with ", ".
        Text(stringResource(R.string.shelf_done_yours_already) + ": " + done.heldByMe.keys.joinToString(), color = ShelfColors.Muted)
    }
    // Picking can start only when at least one task was claimed.
    if (done.claimed.isNotEmpty()) {
        PrimaryAction(stringResource(R.string.shelf_done_start_with), onClick = inspect::startPicking, automationId = "btnStartPicking")
    }
    // inspectMore is offered even when nothing was claimed.
    SecondaryAction(stringResource(R.string.shelf_done_inspect_more), onClick = inspect::inspectMore)
    SecondaryAction(stringResource(R.string.shelf_back_to_today), onClick = onBack)
}

/**
 * The chip maps each shelf dot to a label and tone: Empty to Err, Low to Warn, Stale to Pending
 * and Ok to Ok.
 */
@Composable
private fun DotChip(dot: ShelfDot) {
    when (dot) {
        ShelfDot.Empty -> ShelfChip(stringResource(R.string.shelf_dot_empty), Tone.Err)
        ShelfDot.Low -> ShelfChip(stringResource(R.string.shelf_dot_low), Tone.Warn)
        ShelfDot.Stale -> ShelfChip(stringResource(R.string.shelf_dot_stale), Tone.Pending)
        ShelfDot.Ok -> ShelfChip(stringResource(R.string.shelf_dot_ok), Tone.Ok)
    }
}

/** Text for a count-mismatch reason code. */
private fun whyRes(code: String): Int = when (code) {
    "HandRestock" -> R.string.shelf_why_hand_restock
    "Miscounted" -> R.string.shelf_why_miscounted
    "SoldMore" -> R.string.shelf_why_sold_more
    "Damaged" -> R.string.shelf_why_damaged
    "Moved" -> R.string.shelf_why_moved
    else -> R.string.shelf_why_other
}
