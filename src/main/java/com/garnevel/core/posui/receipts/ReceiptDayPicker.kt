/*
 * Shows a horizontally scrolling row of filter chips, one per preset, and reports each choice
 * through onFilterChange. Ordinary presets report a new filter as soon as they are tapped. Custom
 * instead sets the local showCustom flag, which opens a dialog; confirming it turns the picked
 * epoch millis into LocalDate values via UTC and reports a Custom filter. The label helper reads
 * the current filter so the Custom chip can show the committed range. Two small helpers convert
 * between LocalDate and epoch millis in UTC, in both directions.
 */
package com.garnevel.core.posui.receipts

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.ReadableDateRangePicker
import com.garnevel.core.designsystem.components.rememberReadableDateRangePickerState
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Range selector for the receipts screen — one chip per preset, where the "Custom"
 * chip opens the shared day-only date-range picker. Selected dates are converted
 * through UTC day boundaries, so only whole days can be picked.
 */
@Composable
internal fun ReceiptDayPicker(
    presets: List<ReceiptDatePreset>,
    filter: ReceiptDateFilter,
    onFilterChange: (ReceiptDateFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty preset list draws nothing at all, including the dialog.
    if (presets.isEmpty()) return
    // The picker state below is created inside the showCustom branch, so it lives only while the
    // dialog is shown, and each opening seeds it again from the current filter.
    var showCustom by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 4.dp)
            .automationId("receiptDayPicker"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (preset in presets) {
            // Selection follows filter.preset, so the Custom chip turns selected only after a
            // range is confirmed, not while the dialog is merely open.
            val isSelected = filter.preset == preset
            val onClick = {
                if (preset == ReceiptDatePreset.Custom) {
                    // Open the picker — committing is what actually applies the
                    // preset, so just show the dialog without changing state yet.
                    showCustom = true
                } else {
                    // The filter is built from the preset alone, so this call carries none of the
                    // current filter's custom dates into it.
                    onFilterChange(ReceiptDateFilter(preset))
                }
            }
            FilterChip(
                selected = isSelected,
                onClick = onClick,
                label = { Text(preset.label(filter)) },
                modifier = Modifier.automationId("receiptRange-${preset.name}"),
            )
        }
    }
    if (showCustom) {
        // Each stored day becomes its midnight-UTC epoch millis, which is the form the picker
        // state takes; the day after the epoch gives 86400000. A null end leaves that edge
        // unselected.
        val state = rememberReadableDateRangePickerState(
            initialSelectedStartDateMillis = filter.customFrom?.toUtcMillis(),
            initialSelectedEndDateMillis = filter.customTo?.toUtcMillis(),
        )
        // Dismissing by tapping outside only closes the dialog, so the filter keeps its previous
        // value.
        DatePickerDialog(
            onDismissRequest = { showCustom = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val from = state.selectedStartDateMillis?.toLocalDateUtc()
                        val to = state.selectedEndDateMillis?.toLocalDateUtc()
                        if (from != null) {
                            // A filter is reported only when a start day is chosen. With no start,
                            // confirming just closes the dialog. With only a start, the range
                            // covers that one day.
                            onFilterChange(
                                ReceiptDateFilter(
                                    preset = ReceiptDatePreset.Custom,
                                    customFrom = from,
                                    // Default single-day to the start when the user only
                                    // picked the start edge.
                                    customTo = to ?: from,
                                ),
                            )
                        }
                        showCustom = false
                    },
                    modifier = Modifier.automationId("receiptRangeApply"),
                    content = ComposableSingletons_ReceiptDayPicker.applyButtonLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showCustom = false },
                    modifier = Modifier.automationId("receiptRangeCancel"),
                    content = ComposableSingletons_ReceiptDayPicker.cancelButtonLabel,
                )
            },
            modifier = Modifier.automationId("receiptRangeDialog"),
        ) {
            // Day-only picker — start == end is a one-day range.
            ReadableDateRangePicker(state = state, title = ComposableSingletons_ReceiptDayPicker.titleLabel)
        }
    }
}

/**
 * This must be composable because three branches call stringResource.
 */
@Composable
private fun ReceiptDatePreset.label(filter: ReceiptDateFilter): String = when (this) {
    ReceiptDatePreset.Today -> stringResource(R.string.receipts_range_today)
    ReceiptDatePreset.Yesterday -> stringResource(R.string.receipts_range_yesterday)
    ReceiptDatePreset.ThisWeek -> stringResource(R.string.receipts_range_this_week)
    ReceiptDatePreset.ThisMonth -> stringResource(R.string.receipts_range_this_month)
    ReceiptDatePreset.Custom -> {
        // Show the picked range on the chip once the user has committed one.
        val from = filter.customFrom
        val to = filter.customTo
        // The dates appear only when Custom is the active preset and both ends are set. A filter
        // that still holds old custom dates under another preset shows the plain Custom text.
        if (filter.preset == ReceiptDatePreset.Custom && from != null && to != null) {
            val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            // A one-day range shows a single localized medium date instead of the same date twice.
            if (from == to) from.format(formatter)
            else "${from.format(formatter)} - ${to.format(formatter)}"
        } else {
            stringResource(R.string.receipts_range_custom)
        }
    }
}

/**
 * UTC is used here and in toLocalDateUtc, so a day converted to millis and back comes out as the
 * same day whatever the device zone is.
 */
private fun LocalDate.toUtcMillis(): Long =
    atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Any millis within a UTC day map to that day; for example 86400000 through 172799999 all give the
 * day after the epoch.
 */
private fun Long.toLocalDateUtc(): LocalDate =
    Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()
