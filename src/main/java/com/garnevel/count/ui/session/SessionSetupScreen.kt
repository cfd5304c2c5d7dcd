package com.garnevel.count.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.designsystem.components.KhaiDDock
import com.garnevel.core.designsystem.components.KhaiDPrimaryButton
import com.garnevel.count.R
import com.garnevel.count.domain.CountMode
import com.garnevel.count.ui.automationId
import com.garnevel.count.ui.components.CountTopBar
import com.garnevel.count.ui.held.formatDay
import com.garnevel.count.ui.held.formatTime
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

private typealias Lambdas = `ComposableSingletons$SessionSetupScreenKt`

/**
 * The count's details before it starts: the closing date it counts for (by mode), when it was
 * counted, where and a note. [onConfirmed] opens the count once the session is stored.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionSetupScreen(
    viewModel: SessionSetupViewModel,
    onOpenSettings: () -> Unit,
    onConfirmed: () -> Unit,
    storeName: String,
    pendingBadgeCount: Long,
    updateController: UpdateController?,
    onSignOut: () -> Unit,
    onReauthenticate: () -> Unit,
    onCancel: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { viewModel.onAppear() }
    var pickClosingDate by remember { mutableStateOf(false) }
    var pickCountedDate by remember { mutableStateOf(false) }
    var pickCountedTime by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            Column {
                CountTopBar(storeName, state.employeeName, pendingBadgeCount, updateController, onReauthenticate, onOpenSettings, onSignOut)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onCancel, modifier = Modifier.automationId("sessionBack"), content = Lambdas.backIcon)
                    Text(stringResource(R.string.session_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                }
            }
        },
        bottomBar = {
            KhaiDDock {
                OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f).automationId("sessionCancel"), content = Lambdas.cancelText)
                KhaiDPrimaryButton(
                    label = stringResource(if (state.mode == CountMode.Early) R.string.session_start_early else R.string.session_start),
                    onClick = { viewModel.start(onConfirmed) },
                    enabled = state.canStart,
                    modifier = Modifier.weight(1f).automationId("sessionStart"),
                )
            }
        },
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "${stringResource(R.string.session_counted_by)}: ${state.employeeName.ifBlank { stringResource(R.string.session_unattributed) }}",
                style = MaterialTheme.typography.bodyMedium,
            )
            if (state.joining != null) {
                Text(
                    "${stringResource(R.string.session_counting_for)} ${formatDay(state.joining!!.from)}",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.automationId("sessionJoining"),
                )
            }

            // When the count closes: fixed for a count taken now, picked for early and late ones.
            Text(stringResource(R.string.session_stock_as_at), fontWeight = FontWeight.Bold)
            Text(formatDay(state.closingDate), style = MaterialTheme.typography.titleMedium, modifier = Modifier.automationId("sessionClosingDate"))
            when (state.mode) {
                CountMode.Now -> {
                    Text(stringResource(R.string.session_now_hint), style = MaterialTheme.typography.bodySmall)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .toggleable(value = state.storeClosed, onValueChange = OnStoreClosedChangeReference(viewModel))
                            .automationId("sessionStoreClosed"),
                    ) {
                        Checkbox(checked = state.storeClosed, onCheckedChange = null)
                        Column {
                            Text(stringResource(R.string.session_store_closed), fontWeight = FontWeight.SemiBold)
                            Text(stringResource(R.string.session_store_closed_detail), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                CountMode.Early, CountMode.Late -> {
                    val shortcuts = buildList {
                        if (state.mode == CountMode.Early) {
                            add(Shortcut(stringResource(R.string.session_this_month_end), state.isUpcomingMonthEndSelected, "closeUpcomingMonthEnd") { viewModel.onClosingDateChange(state.upcomingMonthEnd) })
                        } else {
                            add(Shortcut(stringResource(R.string.session_counting_for_month_end), state.isMonthEndSelected, "closeMonthEnd") { viewModel.onClosingDateChange(state.monthEndOption) })
                            if (state.offersTodayShortcut) {
                                add(Shortcut(stringResource(R.string.session_counting_for_counted_day), state.isTodaySelected, "closeToday") { viewModel.onClosingDateChange(state.todayOption) })
                            }
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        shortcuts.forEach { s ->
                            FilterChip(
                                selected = s.selected,
                                onClick = s.onClick,
                                label = { Text(s.label) },
                                leadingIcon = if (s.selected) Lambdas.selectedCheckIcon else null,
                                modifier = Modifier.automationId(s.id),
                            )
                        }
                        val pickDate = stringResource(R.string.session_pick_date)
                        AssistChip(
                            onClick = { pickClosingDate = true },
                            label = { Text(pickDate) },
                            modifier = Modifier.automationId("closePick"),
                        )
                    }
                    if (state.mode == CountMode.Early) {
                        Text(stringResource(R.string.session_early_hint), style = MaterialTheme.typography.bodySmall)
                    }
                    // When the count was taken; a count that lands before it closes is back-dated.
                    Text(stringResource(R.string.session_counted_at), fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AssistChip(
                            onClick = { pickCountedDate = true },
                            label = { Text(formatDay(state.countedAt.toLocalDate())) },
                            modifier = Modifier.automationId("countedAtDate"),
                        )
                        AssistChip(
                            onClick = { pickCountedTime = true },
                            label = { Text(formatTime(state.countedAt)) },
                            modifier = Modifier.automationId("countedAtTime"),
                        )
                    }
                    if (state.isBackDated) {
                        Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = MaterialTheme.shapes.medium, content = Lambdas.backDateHintContent)
                    }
                }
            }

            OutlinedTextField(
                value = state.location,
                onValueChange = viewModel::onLocationChange,
                label = Lambdas.locationLabel,
                placeholder = Lambdas.locationPlaceholder,
                leadingIcon = Lambdas.locationIcon,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().automationId("sessionLocation"),
            )
            // The store's saved locations, one tap each.
            if (state.locations.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.locations.forEach { name ->
                        FilterChip(
                            selected = state.location == name,
                            onClick = { viewModel.onLocationChange(name) },
                            label = { Text(name) },
                            modifier = Modifier.automationId("location-$name"),
                        )
                    }
                }
            }
            OutlinedTextField(
                value = state.note,
                onValueChange = viewModel::onNoteChange,
                label = Lambdas.noteLabel,
                placeholder = Lambdas.notePlaceholder,
                leadingIcon = Lambdas.noteIcon,
                modifier = Modifier.fillMaxWidth().automationId("sessionNote"),
            )
            if (state.status.isNotBlank()) {
                Text(state.status, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.automationId("sessionStatus"))
            }
            Lambdas.appVersionBadge()
        }
    }

    if (pickClosingDate) {
        DayPickerDialog(
            initial = state.closingDate,
            onPicked = viewModel::onClosingDateChange,
            onDone = { pickClosingDate = false },
            confirm = Lambdas.okTextOnClosingDate,
            cancel = Lambdas.cancelText,
        )
    }
    if (pickCountedDate) {
        DayPickerDialog(
            initial = state.countedAt.toLocalDate(),
            onPicked = viewModel::onCountedAtDateChange,
            onDone = { pickCountedDate = false },
            confirm = Lambdas.okTextOnCountedDate,
            cancel = Lambdas.cancelTextOnCountedDate,
        )
    }
    if (pickCountedTime) {
        val time = rememberTimePickerState(state.countedAt.hour, state.countedAt.minute)
        com.garnevel.core.designsystem.components.AlertDialog(
            onDismissRequest = { pickCountedTime = false },
            title = Lambdas.countedTimeTitle,
            text = { TimePicker(state = time) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.onCountedAtTimeChange(time.hour, time.minute)
                        pickCountedTime = false
                    },
                    content = Lambdas.okTextOnCountedTime,
                )
            },
            dismissButton = { TextButton(onClick = { pickCountedTime = false }, content = Lambdas.cancelTextOnCountedTime) },
        )
    }
}

/** A one-day picker; the picked day is handed over in UTC, as the picker keeps it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DayPickerDialog(
    initial: LocalDate,
    onPicked: (LocalDate) -> Unit,
    onDone: () -> Unit,
    confirm: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    cancel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    val picker = rememberDatePickerState(initialSelectedDateMillis = initial.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
    DatePickerDialog(
        onDismissRequest = onDone,
        confirmButton = {
            TextButton(
                onClick = {
                    picker.selectedDateMillis?.let { onPicked(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                    onDone()
                },
                content = confirm,
            )
        },
        dismissButton = { TextButton(onClick = onDone, content = cancel) },
    ) { DatePicker(state = picker) }
}
