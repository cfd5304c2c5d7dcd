/*
 * Renders the home inbox as a pull-to-refresh list. The list holds a header, sync banners, slice
 * chips and an inspect action above task cards grouped by zone, with a scan button pinned at the
 * bottom right. Everything reads from one ShelfUiState snapshot, and every user action (refresh,
 * tab choice, inspect, starting a report) goes to ShelfViewModel, so the screen keeps no state of
 * its own. The selected inboxTab decides which slice is listed, while InboxChips counts every
 * slice. TaskCard builds both the visible card and one spoken label per task, and OwnerChip picks
 * a single ownership badge by precedence.
 */
package com.garnevel.shelf.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.core.stockops.automationId
import com.garnevel.shelf.R
import com.garnevel.shelf.domain.InboxTab
import com.garnevel.shelf.domain.TaskView
import com.garnevel.shelf.domain.clockOf
import com.garnevel.shelf.domain.destinationCode
import com.garnevel.shelf.domain.groupByZone
import com.garnevel.shelf.domain.isUrgent
import com.garnevel.shelf.domain.minutesSince
import com.garnevel.shelf.domain.reasonFor
import com.garnevel.shelf.domain.sourceCode
import com.garnevel.shelf.net.TaskKind
import com.garnevel.shelf.net.TaskState

// ─── Today (home) — the Mine / Available / Urgent inbox ──────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodayScreen(state: ShelfUiState, vm: ShelfViewModel) {
    // Only the slice for the selected tab is listed; switching chips changes inboxTab in the view
    // model and this recomputes on the next composition.
    val tasks = state.inbox(state.inboxTab)
    Box(Modifier.fillMaxSize()) {
        // The spinner follows state.refreshing, not the callback, so it only stops once the view
        // model clears that flag.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = vm::refreshAsync,
            modifier = Modifier.fillMaxSize().automationId("todayList"),
        ) {
            // Item order is fixed: header, banners, chips, the inspect action, then either the
            // empty item or the zone groups; the 96dp bottom padding lets the last card scroll
            // clear of the floating scan button.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    TodayHeader(state)
                }

                item {
                    SyncBanners(state)
                }

                // Inbox slice chips
                item {
                    InboxChips(state, vm)
                }

                // Inspect entry as a secondary action.
                item {
                    SecondaryAction(
                        stringResource(R.string.shelf_inspect_entry),
                        onClick = vm::openInspect,
                        automationId = "btnInspect",
                    )
                }

                // An empty slice still shows the header, banners and chips above, so the user can
                // change tabs or refresh.
                if (tasks.isEmpty()) {
                    item(content = `ComposableSingletons$TodayScreenKt`.todayEmptyItem)
                }

                // Each zone gets a label item followed by its tasks; a null zone is keyed "zone-"
                // and labelled with the generic other-zone text.
                groupByZone(tasks).forEach { (zone, zoneTasks) ->
                    item(key = "zone-" + (zone ?: "")) {
                        SectionLabel(zone ?: stringResource(R.string.shelf_zone_other), Modifier.padding(top = 6.dp))
                    }
                    // Keys must be unique across the whole LazyColumn, not just within a zone,
                    // since Compose rejects a key that is used twice; a taskId appearing in two
                    // zones would fail here.
                    items(
                        zoneTasks.size,
                        key = { zoneTasks[it].task.taskId },
                        contentType = TodayScreenItemContentTypeFunction(TodayScreenNullKeyFunction, zoneTasks),
                    ) { index ->
                        TodayScreenItemContent(zoneTasks, state, vm)(this, index)
                    }
                }
            }
        }

        // Primary scan button; a 56dp floor keeps a big touch target.
        ExtendedFloatingActionButton(
            text = ScanEntryLabel,
            icon = ScanEntryIcon,
            onClick = vm::startReport,
            modifier = Modifier.align(Alignment.BottomEnd)
                .padding(16.dp)
                .heightIn(min = 56.dp)
                .automationId("fabScanShelf"),
            containerColor = ShelfColors.TealContainer,
            contentColor = ShelfColors.OnTealContainer,
        )
    }
}

// Header: big Today title, store, and freshness in one block.
@Composable
private fun TodayHeader(state: ShelfUiState) {
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                stringResource(R.string.shelf_today),
                color = ShelfColors.Text,
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f),
            )
            Text(
                state.storeName,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                color = ShelfColors.Muted,
            )
        }
        // minutesSince returns null when there is no sync time, which reads as never updated;
        // under one minute reads as just now; for example 7 minutes selects the plural form with 7
        // as both the count and the shown number.
        val mins = minutesSince(state.lastSyncedAt, state.now)
        Text(
            when {
                mins == null -> stringResource(R.string.shelf_updated_never)
                mins < 1 -> stringResource(R.string.shelf_updated_just_now)
                else -> pluralStringResource(R.plurals.shelf_updated_minutes, mins.toInt(), mins.toInt())
            },
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            color = ShelfColors.Muted,
            modifier = Modifier.automationId("freshness"),
        )
    }
}

/**
 * Sync state as banners: offline (with the last sync time), auth expired (with the number of
 * my actions still waiting), and one banner per colleague whose actions are still waiting.
 */
@Composable
fun SyncBanners(state: ShelfUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The offline title carries the last sync time as a clock string; lastSyncedAt may be null
        // here, and that null is passed straight to clockOf.
        if (!state.online) {
            Banner(
                title = stringResource(
                    R.string.shelf_offline_title,
                    clockOf(state.lastSyncedAt?.toString()),
                ),
                message = stringResource(R.string.shelf_offline_body),
                tone = Tone.Pending,
                modifier = Modifier.automationId("offlineBanner"),
            )
        }
        if (state.authExpired) {
            // The count is my queued actions, so the plural form matches how many will wait until
            // the user signs in again.
            val n = state.waitingMine.size
            Banner(
                message = pluralStringResource(R.plurals.shelf_auth_expired, n, n),
                tone = Tone.Err,
                icon = KhaiDIcons.lock,
                modifier = Modifier.automationId("authExpiredBanner"),
            )
        }
        // groupBy keeps first-seen order, so banners appear in the order colleagues first occur;
        // for example two actions from one person and one from another give two banners, counted 2
        // and 1.
        state.waitingOthers.groupBy { it.employeeName }.forEach { (name, actions) ->
            Banner(
                message = pluralStringResource(R.plurals.shelf_waiting_for_other, actions.size, actions.size, name),
                tone = Tone.Info,
                icon = KhaiDIcons.person,
            )
        }
    }
}

@Composable
private fun InboxChips(state: ShelfUiState, vm: ShelfViewModel) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow the declaration order of InboxTab, and each count calls state.inbox for
        // that tab, so the badges show every slice at once, not just the selected one.
        InboxTab.entries.forEach { tab ->
            val count = state.inbox(tab).size
            // This when has no else branch, so adding an InboxTab value stops compiling until it
            // gets a label here.
            val label = when (tab) {
                InboxTab.Mine -> stringResource(R.string.shelf_tab_mine, count)
                InboxTab.Available -> stringResource(R.string.shelf_tab_available, count)
                InboxTab.Urgent -> stringResource(R.string.shelf_tab_urgent, count)
            }
            FilterChip(
                selected = state.inboxTab == tab,
                onClick = { vm.selectInbox(tab) },
                label = { Text(label, fontWeight = FontWeight.Bold) },
                modifier = Modifier.heightIn(min = 48.dp).automationId("inbox_" + tab.name),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = ShelfColors.TealContainer,
                    selectedLabelColor = ShelfColors.OnTealContainer,
                ),
            )
        }
    }
}

/** Spoken word for a task kind. */
@Composable
fun kindWord(kind: TaskKind): String = stringResource(
    when (kind) {
        TaskKind.Place -> R.string.shelf_kind_place
        TaskKind.Check -> R.string.shelf_kind_check
        TaskKind.Clear -> R.string.shelf_kind_clear
        TaskKind.Move, TaskKind.Unknown -> R.string.shelf_kind_move // unknown kinds read as a move
    }
)

@Composable
private fun OwnerChip(view: TaskView) {
    // The first matching branch wins, so at most one chip shows; for example a task of mine that
    // is Picked and also pendingSync shows only the pending-sync chip.
    when {
        view.pendingSync -> ShelfChip(stringResource(R.string.shelf_pending_sync), Tone.Pending)
        view.state == TaskState.Review -> ShelfChip(stringResource(R.string.shelf_state_review), Tone.Info)
        view.state == TaskState.Blocked -> ShelfChip(stringResource(R.string.shelf_state_blocked), Tone.Neutral)
        view.state == TaskState.Picked && view.mine ->
            ShelfChip(stringResource(R.string.shelf_state_in_hand), Tone.Warn)
        view.heldByOther ->
            ShelfChip(stringResource(R.string.shelf_claimed_by, view.task.claimedByName ?: ""), Tone.Neutral)
        // Only my own active claims show the lease end time; a task that is mine with no
        // claimedById falls through to the assignee check.
        view.mine && view.task.claimedById != null ->
            ShelfChip(stringResource(R.string.shelf_claimed_by_you_until, clockOf(view.task.leaseUntil?.toString())), Tone.Teal)
        view.task.assignedToName != null ->
            ShelfChip(stringResource(R.string.shelf_assigned_to, view.task.assignedToName), Tone.Info)
        else -> {}
    }
}

@Composable
fun TaskCard(
    view: TaskView,
    state: ShelfUiState,
    onOpen: () -> Unit,
) {
    val task = view.task
    // Trims the quantity for display; for example 12.500 becomes "12.5", and 10.00, which
    // stripTrailingZeros turns into 1E+1, prints as "10" because of toPlainString.
    val suggested = task.suggested.stripTrailingZeros().toPlainString()
    // Checks refer to a single location, while other kinds show a source-to-destination route.
    val locationFacts = if (task.kind == TaskKind.Check) {
        stringResource(R.string.shelf_route_check, task.locationCode)
    } else {
        stringResource(R.string.shelf_route, sourceCode(task), destinationCode(task))
    }
    val reason = reasonFor(task.reasonCode, task.reasonArgs).text()
    // Claim context appended to the spoken label.
    val contextTail = when {
        view.heldByOther ->
            stringResource(R.string.shelf_claimed_by, view.task.claimedByName ?: "")
        view.mine && view.task.claimedById != null -> stringResource(R.string.shelf_claimed_by_you)
        else -> ""
    }
    // The spoken label always names both source and destination, even for checks, then appends the
    // reason, the claim context and a pending-sync note, each ending with its own period.
    val accessibleLabel = stringResource(
        R.string.shelf_a11y_task,
        kindWord(task.kind),
        suggested,
        task.productName,
        sourceCode(task),
        destinationCode(task),
    ) +
        " " + reason +
        (if (contextTail.isNotEmpty()) " $contextTail." else "") +
        (if (view.pendingSync) " " + stringResource(R.string.shelf_pending_sync) + "." else "")

    // Age is measured from changedAt, falling back to openedAt.
    val age = minutesSince(task.changedAt ?: task.openedAt, state.now)

    // The merged semantics make a screen reader treat the card as one button read as
    // accessibleLabel; a card held by someone else is dimmed to 0.6 but can still be opened.
    ShelfCard(
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onOpen)
            .semantics(mergeDescendants = true) { contentDescription = accessibleLabel }
            .alpha(if (view.heldByOther) 0.6f else 1f)
            .automationId("task_" + task.locationCode),
        pending = view.pendingSync,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon tile switches to error colours for urgent tasks, so urgency also shows
            // without the chip text.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(
                        if (view.isUrgent) ShelfColors.ErrBg else ShelfColors.TealContainer,
                        RoundedCornerShape(10.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description because the merged card label already names
                // the task kind.
                Icon(
                    if (task.kind == TaskKind.Check) KhaiDIcons.listCheck else KhaiDIcons.box,
                    contentDescription = null,
                    tint = if (view.isUrgent) ShelfColors.OnErr else ShelfColors.Deep,
                )
            }
            Column(Modifier.weight(1f)) {
                Text(
                    task.productName,
                    color = ShelfColors.Text,
                    fontWeight = FontWeight.ExtraBold,
                )
                CodeText(locationFacts)
            }
            // Movement tasks show the suggested quantity; checks show their kind instead.
            if (task.kind != TaskKind.Check) {
                Text(
                    suggested,
                    color = ShelfColors.Text,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            } else {
                // For checks the quantity slot shows the kind word instead, from the same kindWord
                // used in the spoken label.
                ShelfChip(kindWord(task.kind), Tone.Info)
            }
        }

        // Ownership and urgency on one line.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OwnerChip(view)
            // The urgent chip sits beside the ownership chip, so a task can show both, for example
            // claimed by you plus urgent.
            if (view.isUrgent) ShelfChip(stringResource(R.string.shelf_urgent), Tone.Err)
        }

        Text(
            reason,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            color = ShelfColors.Muted,
        )
        // The age line is hidden when no timestamp gives an age; otherwise it uses the same
        // just-now and minutes wording as the header's freshness line.
        if (age != null) {
            val ageText = if (age < 1) stringResource(R.string.shelf_updated_just_now)
                          else pluralStringResource(R.plurals.shelf_updated_minutes, age.toInt(), age.toInt())
            Text(
                ageText,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                color = ShelfColors.Muted,
            )
        }
    }
}
