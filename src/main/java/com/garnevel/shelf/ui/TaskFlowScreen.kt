/*
 * Draws one shelf task as a scrolling column: a fixed header with the product name, route and kind
 * chip, then a body chosen by `flow.step`. The screen keeps no state of its own apart from the
 * scroll position. Each step reads its values from `flow`, `state` and `task`, and sends every
 * edit, scan and submit to the view model. When the view model moves `flow.step` on, the next
 * recomposition draws the next body. The helpers below are reused by several steps: fact rows, a
 * plus/minus stepper, choice chips, a count display with its keypad, and a zero confirmation.
 */
package com.garnevel.shelf.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.core.stockops.automationId
import com.garnevel.shelf.R
import com.garnevel.shelf.domain.Completion
import com.garnevel.shelf.domain.LeftoverRoutes
import com.garnevel.shelf.domain.PickReasons
import com.garnevel.shelf.domain.Step
import com.garnevel.shelf.domain.destinationCode
import com.garnevel.shelf.domain.leftoverAfterPlace
import com.garnevel.shelf.domain.pickNeedsReason
import com.garnevel.shelf.domain.pickTotal
import com.garnevel.shelf.domain.reasonFor
import com.garnevel.shelf.domain.sourceCode
import com.garnevel.shelf.net.ShelfTask

/**
 * One task, step by step: its detail and claim, the source scan, the pick, the destination scan,
 * the place, the count and its result, then what the task came to. Everything it shows is read
 * from [flow] and [state]; every button calls [vm]. [onOpenSync] leaves the task for the Sync tab.
 */
@Composable
fun TaskFlowScreen(
    state: ShelfUiState,
    flow: TaskFlow,
    vm: ShelfViewModel,
    hardwareScanner: Boolean,
    onOpenSync: () -> Unit,
) {
    // The task may have left the inbox once it closed; its last known row still describes it.
    val task = state.task(flow.taskId) ?: vm.lastKnown(flow.taskId)
    // System back and the header arrow both call `vm.back()`, so the two always behave the same
    // way.
    BackHandler { vm.back() }
    // The whole column scrolls, so tall steps such as the pick steppers with reason chips or the
    // count keypad can still be reached on a short screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(ShelfColors.Ground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .automationId("taskFlow"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.back() }, modifier = Modifier.automationId("flowBack")) {
                Icon(KhaiDIcons.back, contentDescription = stringResource(R.string.shelf_back), tint = ShelfColors.Deep)
            }
            // The title column takes the spare width between the back arrow and the kind chip.
            Column(Modifier.weight(1f)) {
                Text(
                    task?.productName.orEmpty(),
                    color = ShelfColors.Text,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // With no task there is no source or destination, so the route line is left out
                // and the title shows an empty string.
                if (task != null) {
                    CodeText(stringResource(R.string.shelf_route, sourceCode(task), destinationCode(task)))
                }
            }
            if (task != null) ShelfChip(kindWord(task.kind), Tone.Teal)
        }
        // A flow error shows above whichever step is active, and also above the fallback button
        // when the task cannot be found.
        flow.error?.let { Banner(message = it.text(), tone = Tone.Err, modifier = Modifier.automationId("flowError")) }
        // When neither the live state nor `vm.lastKnown` has the task, the only thing offered is a
        // way back to Today. `return@Column` keeps every step body from being drawn with a null
        // task, so the steps below can take a non-null `ShelfTask`.
        if (task == null) {
            PrimaryAction(stringResource(R.string.shelf_back_to_today), onClick = vm::closeTask)
            return@Column
        }
        // Only one step body is drawn at a time. Both scan steps use `ScanPanel`, differ only in
        // the hint that names the code expected there, and send every code to `vm.onScan`.
        when (flow.step) {
            Step.Detail -> DetailStep(state, flow, task, vm)
            Step.ScanSource -> ScanPanel(
                hint = stringResource(R.string.shelf_scan_source_title) + ": " + sourceCode(task),
                feedback = flow.feedback,
                hardwareScanner = hardwareScanner,
                onCode = vm::onScan,
            )
            Step.Pick -> PickStep(flow, task, vm)
            Step.ScanDestination -> ScanPanel(
                hint = stringResource(R.string.shelf_scan_destination_hint) + ": " + destinationCode(task),
                feedback = flow.feedback,
                hardwareScanner = hardwareScanner,
                onCode = vm::onScan,
            )
            Step.Place -> PlaceStep(state, flow, task, vm)
            Step.Count -> CountStep(flow, task, vm)
            Step.CountResult -> CountResultStep(flow, vm)
            Step.Done -> DoneStep(flow, vm, onOpenSync)
        }
    }
}

/** Facts of the task, and the claim that starts it (or give-back once it is held). */
@Composable
private fun ColumnScope.DetailStep(state: ShelfUiState, flow: TaskFlow, task: ShelfTask, vm: ShelfViewModel) {
    // The view may be null when the state holds no view for this task. The ownership check below
    // treats that as not held.
    val view = state.view(task.taskId)
    ShelfCard {
        // `stripTrailingZeros` with `toPlainString` shows a suggested 12.000 as 12 and never in
        // exponent form.
        Fact(stringResource(R.string.shelf_to_move), task.suggested.stripTrailingZeros().toPlainString())
        Fact(stringResource(R.string.shelf_from), sourceCode(task))
        Fact(stringResource(R.string.shelf_to), destinationCode(task))
        Text(reasonFor(task.reasonCode, task.reasonArgs).text(), color = ShelfColors.Muted)
    }
    // The task is held by this user only when the view is marked mine, the task has a claimer, and
    // that claimer equals the signed-in employee id. A null view, a null claimer or a null
    // `state.me` all lead to the claim button.
    val heldByMe = view != null && view.mine && task.claimedById != null && task.claimedById == state.me?.employeeId
    if (!heldByMe) {
        PrimaryAction(
            stringResource(R.string.shelf_claim_task),
            onClick = vm::claim,
            enabled = !flow.sending,
            automationId = "btnClaim",
        )
        // Returning here keeps Continue and give-back hidden until the claim is held.
        return
    }
    PrimaryAction(stringResource(R.string.shelf_continue), onClick = vm::startClaimedTask, automationId = "btnStart")
    // Give-back takes two taps. `askGiveBack(true)` sets `confirmGiveBack`, which swaps the single
    // button for a warning plus a keep/give-back pair. Keep calls `askGiveBack(false)` to turn it
    // back.
    if (flow.confirmGiveBack) {
        Banner(
            title = stringResource(R.string.shelf_give_back_title),
            message = stringResource(R.string.shelf_give_back_body),
            tone = Tone.Warn,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryAction(stringResource(R.string.shelf_keep_task), { vm.askGiveBack(false) }, Modifier.weight(1f))
            // Claim and the final give-back are disabled while `flow.sending` is set, so a second
            // request cannot be sent from here. Continue and Keep are not disabled.
            PrimaryAction(
                stringResource(R.string.shelf_give_back),
                onClick = vm::giveBack,
                modifier = Modifier.weight(1f),
                enabled = !flow.sending,
                automationId = "btnGiveBackYes",
            )
        }
    } else {
        SecondaryAction(stringResource(R.string.shelf_give_back), { vm.askGiveBack(true) }, automationId = "btnGiveBack")
    }
}

/** How much was taken: whole packs and single units, with a reason when it is short. */
@Composable
private fun ColumnScope.PickStep(flow: TaskFlow, task: ShelfTask, vm: ShelfViewModel) {
    Text(stringResource(R.string.shelf_pick_question), fontWeight = FontWeight.Bold, color = ShelfColors.Text)
    // The packs stepper shows only for a known pack size above 1. With a null size or a size of 1,
    // everything is entered as single units.
    val size = flow.packSize
    if (size != null && size > 1) {
        Stepper(
            label = stringResource(R.string.shelf_sealed_packs) + " (" + stringResource(R.string.shelf_packs_of) + " $size)",
            value = flow.packs,
            onChange = vm::setPacks,
            more = stringResource(R.string.shelf_one_pack_more),
            fewer = stringResource(R.string.shelf_one_pack_fewer),
        )
    }
    Stepper(
        label = stringResource(R.string.shelf_single_units),
        value = flow.loose,
        onChange = vm::setLoose,
        more = stringResource(R.string.shelf_one_more),
        fewer = stringResource(R.string.shelf_one_fewer),
    )
    // The same total is shown as a fact, tested for a reason, and written on the submit button, so
    // all three always agree.
    val total = pickTotal(flow.packs, flow.loose, flow.packSize)
    Fact(stringResource(R.string.shelf_total), total.toString())
    // The note and the reason chips appear only when `pickNeedsReason` returns true for this total
    // against `task.suggested`. A total of exactly 0 gets its own note; any other total that needs
    // a reason gets the short note.
    if (pickNeedsReason(total, task.suggested)) {
        Text(
            stringResource(if (total == 0) R.string.shelf_pick_zero_note else R.string.shelf_pick_short_note),
            color = ShelfColors.Muted,
        )
        Text(stringResource(R.string.shelf_pick_why), fontWeight = FontWeight.Bold)
        ChoiceChips(PickReasons, flow.reason, { pickReasonRes(it) }, vm::setReason)
    }
    PrimaryAction(
        stringResource(R.string.shelf_picked_n) + ": $total",
        onClick = vm::submitPick,
        enabled = !flow.sending,
        automationId = "btnPick",
    )
}

/** How much went onto the shelf, and where a leftover goes. */
@Composable
private fun ColumnScope.PlaceStep(state: ShelfUiState, flow: TaskFlow, task: ShelfTask, vm: ShelfViewModel) {
    // The picked amount comes from the state's view of the task when there is one, otherwise from
    // the task row. It is cut to an `Int` for the label, and any fraction is dropped.
    val picked = (state.view(task.taskId)?.picked ?: task.picked).toInt()
    Text(stringResource(R.string.shelf_place_question), fontWeight = FontWeight.Bold, color = ShelfColors.Text)
    Stepper(
        label = stringResource(R.string.shelf_placed) + " (" + stringResource(R.string.shelf_of_picked) + " $picked)",
        value = flow.placed,
        onChange = vm::setPlaced,
        more = stringResource(R.string.shelf_one_more),
        fewer = stringResource(R.string.shelf_one_fewer),
    )
    // The route chips for what is still in hand appear only while `leftoverAfterPlace` returns
    // more than zero for the picked and placed amounts.
    if (leftoverAfterPlace(picked, flow.placed) > 0) {
        Text(stringResource(R.string.shelf_still_in_hands), fontWeight = FontWeight.Bold)
        ChoiceChips(LeftoverRoutes, flow.leftoverRoute, { leftoverRes(it) }, vm::setLeftoverRoute)
    }
    PrimaryAction(
        stringResource(R.string.shelf_placed_n) + ": ${flow.placed}",
        onClick = vm::submitPlace,
        enabled = !flow.sending,
        automationId = "btnPlace",
    )
}

/** The shelf count on the keypad; a zero is asked about once before it is sent. */
@Composable
private fun ColumnScope.CountStep(flow: TaskFlow, task: ShelfTask, vm: ShelfViewModel) {
    Text(stringResource(R.string.shelf_count_question), fontWeight = FontWeight.Bold, color = ShelfColors.Text)
    // The note ends with the destination code, so the user knows which shelf to count.
    Text(stringResource(R.string.shelf_place_count_note) + " " + destinationCode(task), color = ShelfColors.Muted)
    CountDisplay(flow.countText)
    // While `confirmZero` is set, the keypad and the save button give way to the question. Yes
    // calls `submitCount` with the count as it stands. Count again sends `"clear"`, the same key
    // as the keypad's clear button.
    if (flow.confirmZero) {
        ZeroConfirm(onYes = vm::submitCount, onAgain = { vm.countKey("clear") })
        return
    }
    CountPad(vm::countKey)
    // Save stays disabled while nothing is typed and while `flow.sending` is set.
    PrimaryAction(
        stringResource(R.string.shelf_save_count),
        onClick = vm::submitCount,
        enabled = flow.countText.isNotEmpty() && !flow.sending,
        automationId = "btnSaveCount",
    )
}

/** What the count came to: recorded, needs review, or saved on the phone until it is sent. */
@Composable
private fun ColumnScope.CountResultStep(flow: TaskFlow, vm: ShelfViewModel) {
    // Nothing is drawn until the flow carries a `countView`.
    val view = flow.countView ?: return
    // Unless the count is pending, the message joins the counted amount with the expected amount
    // and the receipt number, each added only when non-null and set off by " · ". For counted 12,
    // expected 10 and no receipt, it reads as the counted label with ": 12", then " · ", then the
    // expected label with ": 10".
    Banner(
        title = stringResource(
            when {
                // The title checks pending before review. A pending count always gets the
                // saved-on-phone title.
                view.pending -> R.string.shelf_count_saved_phone
                view.review -> R.string.shelf_saved_for_supervisor
                else -> R.string.shelf_count_recorded
            },
        ),
        message = if (view.pending) stringResource(R.string.shelf_count_pending_body)
        else stringResource(R.string.shelf_you_counted) + ": " + view.counted.toPlainString() +
            (view.expected?.let { " · " + stringResource(R.string.shelf_we_expected) + ": " + it.toPlainString() } ?: "") +
            (view.receiptNo?.let { " · " + stringResource(R.string.shelf_receipt) + " $it" } ?: ""),
        tone = if (view.review) Tone.Info else if (view.pending) Tone.Pending else Tone.Ok,
        modifier = Modifier.automationId("countResult"),
    )
    // Continue hands over to `finishCount`. Count once more hands over to `recount`, which stays
    // available whatever the result was.
    PrimaryAction(stringResource(R.string.shelf_continue), onClick = vm::finishCount, automationId = "btnCountDone")
    SecondaryAction(stringResource(R.string.shelf_count_once_more), onClick = vm::recount)
}

/** What the finished task came to, taken from this phone's queue. */
@Composable
private fun ColumnScope.DoneStep(flow: TaskFlow, vm: ShelfViewModel, onOpenSync: () -> Unit) {
    // The outcome is read from `vm.completion` for this task each time the step recomposes. A null
    // result is shown like `PendingSync`, so a task with no recorded outcome still offers the Sync
    // tab.
    when (val done = vm.completion(flow.taskId)) {
        is Completion.Complete -> Banner(
            title = stringResource(R.string.shelf_task_complete),
            message = stringResource(R.string.shelf_receipt) + " " + done.receiptNo,
            tone = Tone.Ok,
            modifier = Modifier.automationId("taskComplete"),
        )
        is Completion.Review -> Banner(
            title = stringResource(R.string.shelf_state_review),
            message = stringResource(R.string.shelf_saved_for_supervisor),
            tone = Tone.Info,
        )
        is Completion.Refused -> Banner(
            title = stringResource(R.string.shelf_not_complete_yet),
            message = stringResource(R.string.shelf_needs_you),
            tone = Tone.Err,
        )
        is Completion.PendingSync, null -> {
            Banner(
                title = stringResource(R.string.shelf_not_complete_yet),
                message = stringResource(R.string.shelf_pending_sync),
                tone = Tone.Pending,
                modifier = Modifier.automationId("taskPending"),
            )
            SecondaryAction(stringResource(R.string.shelf_open_sync), onClick = onOpenSync)
        }
    }
    // Start next and back to Today are offered under every outcome, including refused and pending
    // ones.
    PrimaryAction(stringResource(R.string.shelf_start_next), onClick = vm::startNext, automationId = "btnStartNext")
    SecondaryAction(stringResource(R.string.shelf_back_to_today), onClick = vm::closeTask, automationId = "btnDoneClose")
}

/**
 * A label/value row. The label takes all spare width, so the bold value sits against the right
 * edge.
 */
@Composable
private fun Fact(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = ShelfColors.Muted, modifier = Modifier.weight(1f))
        Text(value, color = ShelfColors.Text, fontWeight = FontWeight.Bold)
    }
}

/** A number with one-step minus and plus buttons, named by [fewer] and [more] for screen readers. */
@Composable
internal fun Stepper(label: String, value: Int, onChange: (Int) -> Unit, more: String, fewer: String) {
    // The buttons send `value - 1` and `value + 1` with no bound applied. At 0, minus hands -1 to
    // `onChange`, which must deal with it.
    Row(
        Modifier.fillMaxWidth().background(ShelfColors.Card, RoundedCornerShape(12.dp)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = ShelfColors.Text)
        // The text on the buttons is icon-only, so `fewer` and `more` give each one its spoken
        // name.
        IconButton(onClick = { onChange(value - 1) }) { Icon(KhaiDIcons.minus, contentDescription = fewer) }
        Text(value.toString(), fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        IconButton(onClick = { onChange(value + 1) }) { Icon(KhaiDIcons.plus, contentDescription = more) }
    }
}

/** One chip per code; the chosen one is selected. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun ChoiceChips(codes: List<String>, chosen: String?, label: (String) -> Int, onChoose: (String) -> Unit) {
    // The chips wrap onto more lines as needed. A null `chosen`, or one not in `codes`, leaves
    // every chip unselected. `label` must map each code to a string resource id.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        codes.forEach { code ->
            FilterChip(
                selected = chosen == code,
                onClick = { onChoose(code) },
                label = { Text(stringResource(label(code))) },
                modifier = Modifier.automationId("choice_$code"),
            )
        }
    }
}

@Composable
internal fun CountDisplay(text: String) {
    // An empty entry shows a dash instead of an empty line.
    Text(
        text.ifEmpty { "–" },
        modifier = Modifier.fillMaxWidth().automationId("countValue"),
        fontSize = 40.sp,
        fontWeight = FontWeight.ExtraBold,
        color = ShelfColors.Text,
    )
}

/** The counting keypad: digits, clear and delete, each sent to [onKey] as keypad() reads them. */
@Composable
internal fun CountPad(onKey: (String) -> Unit) {
    // Each key is sent as its own label. `"clear"` and `"del"` are words the receiver has to
    // recognise, and only those two get translated captions; digits are shown as they are.
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("clear", "0", "del"))
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { key ->
                    OutlinedButton(
                        onClick = { onKey(key) },
                        modifier = Modifier.weight(1f).heightIn(min = 52.dp).automationId("key_$key"),
                    ) {
                        Text(
                            when (key) {
                                "clear" -> stringResource(R.string.shelf_key_clear)
                                "del" -> stringResource(R.string.shelf_key_delete)
                                else -> key
                            },
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/** Asked once before a count of zero is believed. */
@Composable
internal fun ZeroConfirm(onYes: () -> Unit, onAgain: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(ShelfColors.WarnBg, RoundedCornerShape(12.dp)).padding(12.dp).automationId("zeroConfirm"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The title is a stored lambda from the `OtherScreens` singletons. `content()` casts it to
        // a plain composable, which is then called.
        `ComposableSingletons$OtherScreensKt`.zeroTitle.content()()
        Text(stringResource(R.string.shelf_zero_body), color = ShelfColors.OnWarn)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons only call back to the caller: Yes goes to `onYes` and count again goes
            // to `onAgain`. Their captions are stored singleton contents passed as `content`.
            TextButton(onClick = onYes, modifier = Modifier.automationId("zeroYes"), content = `ComposableSingletons$OtherScreensKt`.zeroYesText)
            TextButton(onClick = onAgain, modifier = Modifier.automationId("zeroAgain"), content = `ComposableSingletons$OtherScreensKt`.countAgainText)
        }
    }
}

/** A singleton lambda's plain composable content, as the compiler hands it over. */
@Suppress("UNCHECKED_CAST")
internal fun Function2<Composer, Int, Unit>.content(): @Composable () -> Unit = this as @Composable () -> Unit
