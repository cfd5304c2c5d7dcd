/*
 * Lays out four screens of the shelf app: the store picker, the shelf report, the sync outbox and
 * the Me tab. Each one reads a single ShelfUiState snapshot and sends taps to ShelfViewModel
 * methods or to the callbacks it is given. Apart from scroll positions, the only state a screen
 * keeps itself is the store picker's remember checkbox. The report screen shows one panel for each
 * ReportStep, and the view model moves report.step forward. The sync screen lists actions by
 * status and employee. The Me screen shows its switch and sign-out questions from
 * state.switchCheck and state.confirmSignOut, which view model calls set and clear.
 */
package com.garnevel.shelf.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.i18n.LanguagePicker
import com.garnevel.core.stockops.automationId
import com.garnevel.shelf.R
import com.garnevel.shelf.domain.SwitchCheck
import com.garnevel.shelf.domain.messageFor
import com.garnevel.shelf.net.Outcome
import com.garnevel.shelf.queue.ActionKind
import com.garnevel.shelf.queue.ActionStatus
import com.garnevel.shelf.queue.PendingAction

// ─── Store picker ────────────────────────────────────────────────────────────

/**
 * Where the staff member works today: the store this handheld is set up for, and whether to
 * remember the choice so the next sign-in skips this screen. [onChoose] gets the remember flag.
 */
@Composable
fun StorePickerScreen(state: ShelfUiState, onChoose: (Boolean) -> Unit) {
    // rememberSaveable keeps the checkbox value across configuration changes; it starts unchecked
    // whenever the screen enters the composition anew.
    var remember by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(16.dp).automationId("storePicker"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.shelf_where_today), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = ShelfColors.Text)
        // The signed-in line appears only when me is known.
        state.me?.let {
            Text(stringResource(R.string.shelf_signed_in_as) + " " + it.name, color = ShelfColors.Muted)
        }
        SectionLabel(stringResource(R.string.shelf_store))
        ShelfCard {
            // A blank store name shows a fallback text, and the Continue button below is disabled
            // in the same case, so onChoose is never called without a store.
            Text(
                state.storeName.ifBlank { stringResource(R.string.shelf_no_store) },
                fontWeight = FontWeight.ExtraBold,
                color = ShelfColors.Text,
                modifier = Modifier.automationId("storeName"),
            )
            Text(stringResource(R.string.shelf_store_note), color = ShelfColors.Muted)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = remember, onCheckedChange = { remember = it }, modifier = Modifier.automationId("rememberStore"))
            Text(stringResource(R.string.shelf_remember_store), color = ShelfColors.Text)
        }
        Text(stringResource(R.string.shelf_only_assigned_stores), color = ShelfColors.Muted, style = MaterialTheme.typography.bodySmall)
        // onChoose reads remember at click time, so it gets whatever the checkbox shows at that
        // moment.
        PrimaryAction(
            stringResource(R.string.shelf_continue),
            onClick = { onChoose(remember) },
            enabled = state.storeName.isNotBlank(),
            automationId = "btnChooseStore",
        )
    }
}

// ─── Report ──────────────────────────────────────────────────────────────────

/**
 * Report what a shelf shows without a task: scan it, say empty / low / refill / count, count when
 * asked, and see what the store made of it.
 */
@Composable
fun ReportScreen(state: ShelfUiState, vm: ShelfViewModel, hardwareScanner: Boolean) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).automationId("reportScreen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.shelf_report_title), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = ShelfColors.Text)
        // A null report means no report is in progress: the intro and start button are shown, and
        // return@Column skips everything below, including the sending line.
        val report = state.report
        if (report == null) {
            Text(stringResource(R.string.shelf_report_intro), color = ShelfColors.Muted)
            ExtendedFloatingActionButton(
                text = `ComposableSingletons$TodayScreenKt`.scanShelfText,
                icon = `ComposableSingletons$TodayScreenKt`.scanShelfIcon,
                onClick = vm::startReport,
                modifier = Modifier.automationId("btnStartReport"),
                containerColor = ShelfColors.TealContainer,
                contentColor = ShelfColors.OnTealContainer,
            )
            return@Column
        }
        // The code card shows from any step once a code is set. The balance lines appear only when
        // a balance is present; stripTrailingZeros then toPlainString turns 12.500 into "12.5" and
        // 10.0 into "10" rather than "1E+1".
        if (report.code != null) {
            ShelfCard {
                CodeText(report.code)
                report.balance?.let { b ->
                    Text(b.productName, fontWeight = FontWeight.ExtraBold, color = ShelfColors.Text)
                    Text(stringResource(R.string.shelf_on_shelf) + ": " + b.estimate.stripTrailingZeros().toPlainString(), color = ShelfColors.Muted)
                }
            }
        }
        // The when covers every ReportStep with no else, so adding a step requires a panel here.
        when (report.step) {
            ReportStep.Scan -> ScanPanel(
                hint = stringResource(R.string.shelf_report_scan_hint),
                feedback = report.feedback,
                hardwareScanner = hardwareScanner,
                onCode = vm::onScan,
            )
            ReportStep.Choose -> {
                // The pending-tone banner appears above the choices only when report.verified is
                // false.
                if (!report.verified) Banner(message = stringResource(R.string.shelf_report_unverified), tone = Tone.Pending)
                Text(stringResource(R.string.shelf_what_do_you_see), fontWeight = FontWeight.Bold)
                // Each choice calls chooseReport with its ReportKind, and its automation id names
                // the kind for tests.
                ReportChoice(R.string.shelf_report_empty, R.string.shelf_report_empty_sub, "reportEmpty") { vm.chooseReport(ReportKind.Empty) }
                ReportChoice(R.string.shelf_report_low, R.string.shelf_report_low_sub, "reportLow") { vm.chooseReport(ReportKind.Low) }
                ReportChoice(R.string.shelf_report_refill, R.string.shelf_report_refill_sub, "reportRefill") { vm.chooseReport(ReportKind.Refill) }
                ReportChoice(R.string.shelf_report_count, R.string.shelf_report_count_sub, "reportCount") { vm.chooseReport(ReportKind.CountOnly) }
            }
            ReportStep.Count -> {
                Text(stringResource(R.string.shelf_count_question), fontWeight = FontWeight.Bold)
                CountDisplay(report.countText)
                // While confirmZero is set, the keypad and Save button are replaced by a yes/again
                // question; "again" sends the "clear" key through reportCountKey, the same path
                // the keypad uses.
                if (report.confirmZero) {
                    ZeroConfirm(onYes = vm::submitReportCount, onAgain = { vm.reportCountKey("clear") })
                } else {
                    CountPad(vm::reportCountKey)
                    // Save is enabled only when something has been typed and no send is in flight,
                    // so a second tap cannot submit the count twice.
                    PrimaryAction(
                        stringResource(R.string.shelf_save_count),
                        onClick = vm::submitReportCount,
                        enabled = report.countText.isNotEmpty() && !report.sending,
                        automationId = "btnReportSave",
                    )
                }
            }
            // "Back to today" calls closeReport before selectTab, so the report is closed before
            // the Today tab is shown.
            ReportStep.Done -> {
                ReportResultBanner(report.result)
                PrimaryAction(stringResource(R.string.shelf_report_another), onClick = vm::startReport, automationId = "btnReportAnother")
                SecondaryAction(stringResource(R.string.shelf_back_to_today), onClick = {
                    vm.closeReport()
                    vm.selectTab(MainTab.Today)
                })
            }
        }
        // Shown under whichever step is active; it never appears in the no-report state because of
        // the early return.
        if (report.sending) Text(stringResource(R.string.shelf_sending), color = ShelfColors.Muted)
    }
}

/**
 * A report choice: the button with its explanation text under it, both taken from string resource
 * ids.
 */
@Composable
private fun ReportChoice(title: Int, sub: Int, id: String, onClick: () -> Unit) {
    SecondaryAction(stringResource(title), onClick = onClick, automationId = id)
    Text(stringResource(sub), color = ShelfColors.Muted, style = MaterialTheme.typography.bodySmall)
}

/**
 * Every outcome banner carries the same "reportResult" automation id, so tests find it whatever
 * the outcome.
 */
@Composable
private fun ReportResultBanner(result: ReportResult?) {
    val modifier = Modifier.automationId("reportResult")
    // Accepted joins the parts that are not null with " · ", for example kind text · "counted: 4"
    // · "receipt 123"; with no count or receipt only the kind text remains. A review result gets
    // the supervisor title and the Info tone.
    when (result) {
        is ReportResult.Accepted -> Banner(
            title = stringResource(if (result.review) R.string.shelf_saved_for_supervisor else R.string.shelf_report_done),
            message = listOfNotNull(
                stringResource(
                    when (result.kind) {
                        ReportKind.Empty -> R.string.shelf_report_kind_empty
                        ReportKind.Low -> R.string.shelf_report_kind_low
                        ReportKind.Refill -> R.string.shelf_report_kind_refill
                        ReportKind.CountOnly -> R.string.shelf_report_done_counted
                    },
                ),
                result.counted?.let { stringResource(R.string.shelf_you_counted) + ": " + it.toPlainString() },
                result.receiptNo?.let { stringResource(R.string.shelf_receipt) + " " + it },
            ).joinToString(" · "),
            tone = if (result.review) Tone.Info else Tone.Ok,
            modifier = modifier,
        )
        is ReportResult.Queued -> Banner(message = stringResource(R.string.shelf_report_queued), tone = Tone.Pending, modifier = modifier)
        is ReportResult.Refused -> Banner(message = result.message.text(), tone = Tone.Err, modifier = modifier)
        // No result yet draws nothing.
        null -> Unit
    }
}

// ─── Sync ────────────────────────────────────────────────────────────────────

/**
 * This phone's outbox for the signed-in staff member: what the store refused (fix or dismiss),
 * what is still waiting to be sent (retry now), and the week's history.
 */
@Composable
fun SyncScreen(state: ShelfUiState, vm: ShelfViewModel) {
    // The whole outbox scrolls as one column, so long lists are composed in full rather than
    // lazily.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).automationId("syncScreen"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.shelf_sync), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = ShelfColors.Text)
        // Only reports the state.online flag; nothing here sends or retries on its own.
        Text(stringResource(if (state.online) R.string.shelf_online else R.string.shelf_offline), color = ShelfColors.Muted)
        SyncBanners(state)
        // History mode shows only this employee's Confirmed and Dismissed actions, ordered with
        // SyncAnsweredAtDescending, then returns early so the needs-you and waiting sections are
        // hidden until Back.
        if (state.showHistory) {
            SectionLabel(stringResource(R.string.shelf_history_today))
            Text(stringResource(R.string.shelf_history_note), color = ShelfColors.Muted)
            // When me is null the employee id is compared against null, so actions that carry an
            // employee id drop out.
            val history = state.actions
                .filter { it.employeeId == state.me?.employeeId }
                .filter { it.status == ActionStatus.Confirmed || it.status == ActionStatus.Dismissed }
                .sortedWith(SyncAnsweredAtDescending())
            if (history.isEmpty()) Text(stringResource(R.string.shelf_history_empty), color = ShelfColors.Muted)
            history.forEach { ActionCard(it) }
            SecondaryAction(stringResource(R.string.shelf_back), onClick = { vm.showHistory(false) })
            return@Column
        }
        // The count in the heading is the list size; both lists are sorted with
        // PendingActionCreatedAtComparator at each composition, not stored sorted.
        SectionLabel(stringResource(R.string.shelf_needs_you) + " (${state.needsYou.size})")
        if (state.needsYou.isEmpty()) Text(stringResource(R.string.shelf_nothing_needs_you), color = ShelfColors.Muted)
        state.needsYou.sortedWith(PendingActionCreatedAtComparator()).forEach { action ->
            ActionCard(action) {
                // A missing outcome is treated as Outcome.Unknown so messageFor always gets an
                // outcome, together with the action's code and args.
                Text(messageFor(action.outcome ?: Outcome.Unknown, action.code, action.args).text(), color = ShelfColors.OnErr)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both buttons take weight 1f, so fix and dismiss split the row in equal
                    // halves; their automation ids carry the action key so each row's buttons can
                    // be told apart.
                    SecondaryAction(stringResource(fixLabel(action)), { vm.fixAction(action.key) }, Modifier.weight(1f), automationId = "fix_${action.key}")
                    SecondaryAction(stringResource(R.string.shelf_dismiss), { vm.dismissAction(action.key) }, Modifier.weight(1f), automationId = "dismiss_${action.key}")
                }
            }
        }
        SectionLabel(stringResource(R.string.shelf_waiting_n) + " (${state.waitingMine.size})")
        if (state.waitingMine.isEmpty()) Text(stringResource(R.string.shelf_nothing_waiting), color = ShelfColors.Muted)
        // Waiting actions offer retry and dismiss but no fix, since the store has not answered
        // them yet.
        state.waitingMine.sortedWith(PendingActionCreatedAtComparator()).forEach { action ->
            ActionCard(action) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        onClick = { vm.retry(action.key) },
                        modifier = Modifier.automationId("retry_${action.key}"),
                        content = `ComposableSingletons$OtherScreensKt`.retryNowText,
                    )
                    // Uses the same "dismiss_<key>" automation id pattern and the same
                    // dismissAction call as the needs-you rows.
                    TextButton(onClick = { vm.dismissAction(action.key) }, modifier = Modifier.automationId("dismiss_${action.key}")) {
                        Text(stringResource(R.string.shelf_dismiss))
                    }
                }
            }
        }
        SecondaryAction(stringResource(R.string.shelf_my_history), onClick = { vm.showHistory(true) }, automationId = "btnHistory")
    }
}

/** The button that takes a refused action back to where it can be done again. */
private fun fixLabel(action: PendingAction): Int = when (action.kind) {
    // Count depends on taskId: with a task it offers a recount, without one it offers to open a
    // task, the same label Report always gets.
    ActionKind.Pick -> R.string.shelf_fix_pick_again
    ActionKind.Place -> R.string.shelf_fix_place_again
    ActionKind.Count -> if (action.taskId != null) R.string.shelf_fix_recount else R.string.shelf_fix_open_task
    ActionKind.Report -> R.string.shelf_fix_open_task
    ActionKind.Inspect -> R.string.shelf_fix_inspect_again
}

/** One queued action: what was done where, its state, and [extra] below. */
@Composable
private fun ActionCard(action: PendingAction, extra: @Composable ColumnScope.() -> Unit = {}) {
    // The when lists every ActionKind with no else, so a new kind must get a verb here and in
    // fixLabel.
    val what = stringResource(
        when (action.kind) {
            ActionKind.Pick -> R.string.shelf_action_picked
            ActionKind.Place -> R.string.shelf_action_placed
            ActionKind.Count -> R.string.shelf_action_counted
            ActionKind.Report -> R.string.shelf_action_reported
            ActionKind.Inspect -> R.string.shelf_action_inspected
        },
    )
    // Only Waiting actions get the dashed pending edge; every other status draws the solid border.
    ShelfCard(modifier = Modifier.automationId("action_${action.key}"), pending = action.status == ActionStatus.Waiting) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A quantity of 3.000 is shown as " 3" after the verb; a null quantity adds nothing.
            Text(
                what + (action.quantity?.let { " " + it.stripTrailingZeros().toPlainString() } ?: ""),
                fontWeight = FontWeight.ExtraBold,
                color = ShelfColors.Text,
                modifier = Modifier.weight(1f),
            )
            // The chip's label and tone come from two separate whens on the same status, so they
            // must be changed together: Rejected shows the needs-you label in the Err tone.
            ShelfChip(
                stringResource(
                    when (action.status) {
                        ActionStatus.Waiting -> R.string.shelf_pending_sync
                        ActionStatus.Confirmed -> R.string.shelf_confirmed
                        ActionStatus.Rejected -> R.string.shelf_needs_you
                        ActionStatus.Dismissed -> R.string.shelf_dismissed
                    },
                ),
                when (action.status) {
                    ActionStatus.Waiting -> Tone.Pending
                    ActionStatus.Confirmed -> Tone.Ok
                    ActionStatus.Rejected -> Tone.Err
                    ActionStatus.Dismissed -> Tone.Neutral
                },
            )
        }
        Text(action.productName, color = ShelfColors.Text)
        // The receipt suffix is added only when receiptNo is set, for example "A-01 · receipt
        // 123".
        CodeText(action.locationCode + (action.receiptNo?.let { " · " + stringResource(R.string.shelf_receipt) + " " + it } ?: ""))
        // The caller's extra content is drawn last, under the location line; the default draws
        // nothing.
        extra()
    }
}

// ─── Me ──────────────────────────────────────────────────────────────────────

/**
 * Who is signed in and where: switch store, language, settings, lock and sign out, with the
 * reasons a switch or a sign-out has to wait.
 */
@Composable
fun MeScreen(
    state: ShelfUiState,
    vm: ShelfViewModel,
    languageController: LanguageController,
    version: String,
    deviceName: String,
    onOpenSettings: () -> Unit,
    onLock: () -> Unit,
    onSignOut: () -> Unit,
) {
    // MeScreenLambda is built from these values and invoked at once in this composition; the name
    // falls back to an empty string when me is null, and the footer joins version and device with
    // " · ".
    MeScreenLambda(
        languageController, vm, onOpenSettings, onLock, onSignOut,
        state.me?.name.orEmpty(), state, state.storeName,
        stringResource(R.string.shelf_version) + " " + version + " · " + stringResource(R.string.shelf_device) + " " + deviceName,
    )()
}

/** The Me tab's body, with the values [MeScreenLambda] captured. */
@Composable
internal fun MeScreenContent(
    languageController: LanguageController,
    vm: ShelfViewModel,
    onOpenSettings: () -> Unit,
    onLock: () -> Unit,
    onSignOut: () -> Unit,
    title: String,
    state: ShelfUiState,
    subtitle: String,
    footer: String,
) {
    // The Me body scrolls as one column so the notices, picker and buttons fit on small screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).automationId("meScreen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.shelf_me), fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = ShelfColors.Text)
        ShelfCard {
            Text(stringResource(R.string.shelf_signed_in_as), color = ShelfColors.Muted)
            // title is shown under the "signed in as" label with a fixed staff role chip.
            Text(title, fontWeight = FontWeight.ExtraBold, color = ShelfColors.Text, modifier = Modifier.automationId("meName"))
            ShelfChip(stringResource(R.string.shelf_role_staff), Tone.Teal)
        }
        ShelfCard {
            Text(stringResource(R.string.shelf_store), color = ShelfColors.Muted)
            Text(subtitle, fontWeight = FontWeight.ExtraBold, color = ShelfColors.Text)
        }
        SecondaryAction(stringResource(R.string.shelf_switch_store), onClick = MeScreenRequestStoreSwitch(vm), automationId = "btnSwitchStore")
        // switchCheck chooses the notice: Unsent and Holding each show one, while Allowed and null
        // show none. Under Unsent, "open sync" dismisses the switch question before it selects the
        // Sync tab.
        when (val check = state.switchCheck) {
            is SwitchCheck.Unsent -> Notice(
                title = `ComposableSingletons$OtherScreensKt`.finishHereFirstTitleOnUnsent.content(),
                text = pluralStringResource(R.plurals.shelf_unsent_switch, check.waiting, check.waiting) + " (${check.waiting})",
            ) {
                TextButton(
                    onClick = { vm.dismissSwitch(); vm.selectTab(MainTab.Sync) },
                    content = `ComposableSingletons$OtherScreensKt`.openSyncText,
                )
                TextButton(onClick = MeScreenDismissUnsentSwitch(vm)) { Text(stringResource(R.string.shelf_stay_here)) }
            }
            is SwitchCheck.Holding -> Notice(
                title = `ComposableSingletons$OtherScreensKt`.finishHereFirstTitleOnHolding.content(),
                text = stringResource(R.string.shelf_holding_body) + " " +
                    check.tasks.joinToString { it.task.productName + " (" + it.picked.toPlainString() + ")" },
            ) {
                TextButton(onClick = MeScreenDismissHoldingSwitch(vm)) { Text(stringResource(R.string.shelf_stay_here)) }
            }
            SwitchCheck.Allowed, null -> Unit
        }
        SectionLabel(stringResource(R.string.shelf_language))
        LanguagePicker(languageController)
        SecondaryAction(stringResource(R.string.shelf_settings), onClick = onOpenSettings, automationId = "btnSettings")
        SecondaryAction(stringResource(R.string.shelf_lock), onClick = onLock, automationId = "btnLock")
        // confirmSignOut holds the unsent count; while it is set, the sign-out button is replaced
        // by a question.
        val unsent = state.confirmSignOut
        if (unsent != null) {
            Notice(
                title = `ComposableSingletons$OtherScreensKt`.signOutTitle.content(),
                text = pluralStringResource(R.plurals.shelf_sign_out_unsent, unsent, unsent) + " ($unsent)",
            ) {
                TextButton(onClick = MeScreenDismissSignOut(vm), content = `ComposableSingletons$OtherScreensKt`.keepSignedInText)
                // "Sign out anyway" clears the question with dismissSignOut before it calls
                // onSignOut.
                TextButton(
                    onClick = { vm.dismissSignOut(); onSignOut() },
                    modifier = Modifier.automationId("btnSignOutAnyway"),
                    content = `ComposableSingletons$OtherScreensKt`.signOutText,
                )
            }
        } else {
            // onSignOut runs only when requestSignOut returns true.
            PrimaryAction(
                stringResource(R.string.shelf_sign_out),
                onClick = { if (vm.requestSignOut()) onSignOut() },
                automationId = "btnSignOut",
            )
        }
        // The version and device footer is the last item on the screen.
        Text(footer, color = ShelfColors.Muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** An inline question with its own buttons, in the warning tone. */
@Composable
private fun Notice(title: @Composable () -> Unit, text: String, buttons: @Composable () -> Unit) {
    // Every notice uses the warning background and the same "notice" automation id, so tests
    // cannot tell two notices apart by id alone.
    Column(
        Modifier.fillMaxWidth().background(ShelfColors.WarnBg, RoundedCornerShape(12.dp)).padding(12.dp).automationId("notice"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        title()
        Text(text, color = ShelfColors.OnWarn)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { buttons() }
    }
}
