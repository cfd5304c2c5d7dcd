/*
 * Renders a weekly opening-hours editor in Compose, with a dialog for editing one day's time
 * ranges and a nested time picker. HoursEditor keeps no copy of the week. It normalizes the
 * incoming list on each composition and derives the closed days from it. Every chip, switch or
 * dialog save builds a whole new week through HoursRules and passes it to onChange. Its only local
 * state is which day's dialog is open. RangeDialog edits a private draft of ranges and validates
 * it on save before handing back sorted ranges, while the picker writes one opens or closes time
 * into that draft.
 */
package com.garnevel.core.liteonline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.components.AlertDialog

/**
 * The weekly hours editor: preset chips, one row per day with its times and an
 * Open switch, and a dialog to edit a day's time ranges.
 *
 * It edits the whole week as one value: every edit is passed to [onChange].
 */
@Composable
fun HoursEditor(
    week: List<DayHours>,
    onChange: (List<DayHours>) -> Unit,
    colors: LiteOnlineColors,
    modifier: Modifier = Modifier,
    /** The day the closed-day chip offers when the week has no single closed day. */
    closedDaySuggestion: Int = 5,
) {
    // Both dialogs are composed inside this provider, so RangeDialog and TimeBox can read the
    // colors through LocalOnlineColors.current.
    CompositionLocalProvider(LocalOnlineColors provides colors) {
        // Every read and every onChange below starts from this normalized list rather than from
        // week, so edits are always built on the normalized form.
        val hours = HoursRules.normalize(week)
        // Holds the day number of the open range dialog, or null when no dialog is shown; it lives
        // only in composition and is never part of the week.
        var editingDay by remember { mutableStateOf<Int?>(null) }
        val closed = HoursRules.closedDays(hours)
        // Exactly one closed day makes the chip name that day; zero or several closed days fall
        // back to the suggestion. For example, closed [0] gives 0, while closed [] or [0, 6] gives
        // 5.
        val preset = closed.singleOrNull() ?: closedDaySuggestion

        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Preset chips for common weekly patterns.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each chip is selected when its rule holds for the current week, and a tap sends
                // a complete new week to onChange instead of changing anything in place.
                OnlineChip(
                    stringResource(R.string.lon_hours_every_day), HoursRules.isEveryDay(hours),
                    { onChange(HoursRules.applyEveryDay(hours)) },
                    Modifier.tag("hoursEveryDay"),
                    minHeight = 44.dp,
                )
                // The label and the action both use preset, so the chip always names the day it
                // will reopen or close.
                OnlineChip(
                    stringResource(R.string.lon_hours_closed_on, dayLong(preset)), closed.size == 1,
                    {
                        // With one closed day, reopen it; otherwise open every
                        // day and close the suggested one.
                        if (closed.size == 1) onChange(HoursRules.setOpen(hours, preset, true))
                        else onChange(HoursRules.applyClosedOn(HoursRules.applyEveryDay(hours), preset))
                    },
                    Modifier.tag("hoursClosedDay"), minHeight = 44.dp,
                )
                OnlineChip(
                    stringResource(R.string.lon_hours_lunch_break), HoursRules.hasLunchBreak(hours),
                    { onChange(HoursRules.toggleLunchBreak(hours)) },
                    Modifier.tag("hoursLunch"), minHeight = 44.dp,
                )
            }

            // The card's rows follow the order of the normalized list; tags use the day number
            // rather than the index, so a day is found by its number.
            OnlineCard(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
                hours.forEachIndexed { index, day ->
                    if (index > 0) RowDivider()
                    // One day: name, times, and an Open switch; tapping the times edits them.
                    val dayName = dayShort(day.day)
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 46.dp).tag("hoursDay${day.day}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            dayName, Modifier.width(52.dp),
                            color = colors.ink, style = OnlineType.rowTitle,
                        )
                        // The weight takes the width left between the fixed 52dp name and the
                        // switch, and a tap opens the dialog even for a closed day.
                        Box(
                            Modifier.weight(1f).heightIn(min = 44.dp).clickable { editingDay = day.day }
                                .tag("hoursTime${day.day}"),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Text(
                                text = if (day.closed) {
                                    stringResource(R.string.lon_hours_closed)
                                } else {
                                    // Every range, one per line.
                                    day.ranges.joinToString("\n") { "${it.opens} - ${it.closes}" }
                                },
                                color = if (day.closed) colors.faint else colors.ink,
                                style = OnlineType.mono.copy(fontSize = if (day.ranges.size > 1) 13.sp else 15.sp),
                            )
                        }
                        // The switch shows !day.closed and passes day.closed as the new open
                        // value, so it toggles: a closed day (true) is opened and an open day
                        // (false) is closed.
                        OnlineSwitch(
                            !day.closed, { onChange(HoursRules.setOpen(hours, day.day, day.closed)) },
                            contentDescription = stringResource(R.string.lon_hours_day_open, dayName),
                            modifier = Modifier.tag("hoursOpen${day.day}"),
                        )
                    }
                }
            }

            // The whole week is checked on each composition; a null result shows nothing, and any
            // problem is turned into its message text.
            HoursRules.validate(hours)?.let { problem ->
                OnlineError(stringResource(hoursProblemText(problem)))
            }
        }

        // The dialog seeds itself from the day's own ranges, or from usualRanges when that list is
        // empty. The day must be present in hours, because first finds no match otherwise.
        editingDay?.let { day ->
            RangeDialog(
                dayName = dayLong(day),
                start = hours.first { it.day == day }.ranges
                    .ifEmpty { HoursRules.usualRanges(hours) },
                onSave = { ranges, everyDay ->
                    onChange(
                        if (everyDay) {
                            // When saving to every day, each open day and the edited day get the
                            // new ranges, while the other closed days keep their entries. For
                            // example, editing day 1 while day 0 is closed changes days 1 to 6 and
                            // leaves day 0 untouched.
                            HoursRules.normalize(hours).map {
                                if (it.closed && it.day != day) it else it.copy(ranges = ranges)
                            }
                        } else HoursRules.setRanges(hours, day, ranges),
                    )
                    editingDay = null
                },
                onClose = { editingDay = null },
            )
        }
    }
}

/**
 * The when has no else, so it compiles only while every HoursProblem case is mapped; a new problem
 * type needs its own string here.
 */
fun hoursProblemText(p: HoursProblem): Int = when (p) {
    HoursProblem.BadTime -> R.string.lon_hours_err_time
    HoursProblem.ClosesBeforeOpens -> R.string.lon_hours_err_order
    HoursProblem.Overlap -> R.string.lon_hours_err_overlap
    HoursProblem.TooManyRanges -> R.string.lon_hours_err_many
}

/** Short day label; 0 is Sunday. */
@Composable
fun dayShort(day: Int): String = stringResource(
    when (day) {
        // Any value other than 0 to 5 falls through to Saturday, including 6, 7 and negative
        // numbers.
        0 -> R.string.lon_day_sun; 1 -> R.string.lon_day_mon; 2 -> R.string.lon_day_tue
        3 -> R.string.lon_day_wed; 4 -> R.string.lon_day_thu; 5 -> R.string.lon_day_fri
        else -> R.string.lon_day_sat
    },
)

/**
 * Uses the same mapping as dayShort but with full names, so a value outside 0 to 5 also reads as
 * Saturday.
 */
@Composable
fun dayLong(day: Int): String = stringResource(
    when (day) {
        0 -> R.string.lon_day_sunday; 1 -> R.string.lon_day_monday; 2 -> R.string.lon_day_tuesday
        3 -> R.string.lon_day_wednesday; 4 -> R.string.lon_day_thursday; 5 -> R.string.lon_day_friday
        else -> R.string.lon_day_saturday
    },
)

/**
 * Edits a draft copy of one day's ranges and reports only through onSave or onClose; nothing
 * reaches the week until Save passes validation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RangeDialog(
    dayName: String,
    start: List<TimeRange>,
    onSave: (List<TimeRange>, toEveryDay: Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val c = LocalOnlineColors.current
    // remember has no key, so start seeds the draft only when the dialog enters composition; later
    // changes to start are ignored until it is closed and reopened.
    var ranges by remember { mutableStateOf(start) }
    var everyDay by remember { mutableStateOf(false) }
    // Holds the index of the range being picked and whether its opens time (true) or closes time
    // (false) is being edited; null means the picker is hidden.
    var picking by remember { mutableStateOf<Pair<Int, Boolean>?>(null) } // index, opens?
    var error by remember { mutableStateOf<HoursProblem?>(null) }

    // Save wraps the draft as a one-day week, DayHours(0, ranges), so the same validate rules
    // apply. On a problem it shows the message and stays open; otherwise it sorts the ranges by
    // their opens text and calls onSave.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = {
                    val problem = HoursRules.validate(listOf(DayHours(0, ranges)))
                    if (problem != null) error = problem else onSave(ranges.sortedBy { it.opens }, everyDay)
                },
                Modifier.tag("rangeSave"),
            ) {
                Text(stringResource(R.string.lon_save), color = c.primaryDark, style = OnlineType.chip)
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text(stringResource(R.string.lon_cancel), color = c.muted, style = OnlineType.chip)
            }
        },
        title = {
            Text(dayName, color = c.ink, style = OnlineType.bar)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each draft range gets one row, with tags by index so the first range is
                // rangeOpens0 and rangeCloses0.
                ranges.forEachIndexed { index, range ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TimeBox(range.opens, stringResource(R.string.lon_hours_opens),
                            Modifier.weight(1f).tag("rangeOpens$index"),
                            onClick = { picking = index to true })
                        Text("-", color = c.muted, style = OnlineType.mono)
                        TimeBox(range.closes, stringResource(R.string.lon_hours_closes),
                            Modifier.weight(1f).tag("rangeCloses$index"),
                            onClick = { picking = index to false })
                        // The remove button appears only while there are two or more ranges, so it
                        // can never empty the draft. Removing a range also clears any shown error.
                        if (ranges.size > 1) {
                            val removeLabel = stringResource(R.string.lon_remove)
                            Box(
                                Modifier.size(44.dp)
                                    .clip(CircleShape)
                                    .clickable { ranges = ranges.filterIndexed { i, _ -> i != index }; error = null }
                                    .semantics { contentDescription = removeLabel }
                                    .tag("rangeRemove$index"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Filled.Close, tint = c.muted, contentDescription = null)
                            }
                        }
                    }
                }
                // Adding is offered only below three ranges, so the dialog never builds more than
                // three.
                if (ranges.size < 3) {
                    Text(
                        stringResource(R.string.lon_hours_add_range), style = OnlineType.chip,
                        color = c.primaryDark,
                        modifier = Modifier.heightIn(min = 44.dp)
                            .clickable {
                                // A new range starts one hour after the last close, or at 17:00
                                // when there is none or it does not parse, and lasts three hours.
                                // The start is capped at 23:00 and the end at 24:00. For example,
                                // after 12:00 it adds 13:00 to 16:00; after 22:30 the start 1410
                                // is capped to 23:00 and the end 1590 to 24:00, since the end uses
                                // the uncapped start.
                                val start = ranges.lastOrNull()?.closes?.let(HoursRules::minutes)?.plus(60)
                                    ?: (17 * 60)
                                ranges = ranges + TimeRange(
                                    HoursRules.format(start.coerceAtMost(23 * 60)),
                                    HoursRules.format((start + 180).coerceAtMost(24 * 60)),
                                )
                            }
                            .padding(vertical = 12.dp)
                            .tag("rangeAdd"),
                    )
                }
                // The row and its switch flip the same flag, so tapping either gives the same
                // result.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp)
                        .clickable { everyDay = !everyDay }.tag("rangeEveryDay"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.lon_hours_same_every_day),
                        Modifier.weight(1f), color = c.ink, style = OnlineType.rowTitle.copy(fontSize = 14.sp),
                    )
                    OnlineSwitch(everyDay, { everyDay = !everyDay }, stringResource(R.string.lon_hours_same_every_day))
                }
                // The error stays visible until a removal or a picked time clears it; adding a
                // range leaves it shown.
                error?.let { OnlineError(stringResource(hoursProblemText(it))) }
            }
        },
        containerColor = Color.White,
    )

    // The picker is composed after the range dialog and shows whenever picking is set; OK and
    // Cancel both reset picking, so each pick starts a fresh picker state.
    picking?.let { (index, opens) ->
        val range = ranges[index]
        // A time that does not parse opens the picker at 00:00, and a close of 24:00 (1440) also
        // shows as 00:00 because the hour is taken modulo 24.
        val minutes = HoursRules.minutes(if (opens) range.opens else range.closes) ?: 0
        val state = rememberTimePickerState(
            initialHour = (minutes / 60) % 24, initialMinute = minutes % 60, is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        // A close of 00:00 means midnight tonight.
                        val value = (state.hour * 60 + state.minute).let {
                            // Together with the modulo above, this makes a round trip: a 24:00
                            // close opens as 00:00 and, if OK is pressed unchanged, is stored
                            // again as 1440 rather than as a start-of-day close.
                            if (!opens && it == 0) 24 * 60 else it
                        }
                        ranges = ranges.mapIndexed { i, r ->
                            if (i != index) r else if (opens) r.copy(opens = HoursRules.format(value))
                            else r.copy(closes = HoursRules.format(value))
                        }
                        error = null
                        picking = null
                    },
                    Modifier.tag("timeOk"),
                ) { Text(stringResource(R.string.lon_ok), color = c.primaryDark, style = OnlineType.chip) }
            },
            dismissButton = {
                TextButton(onClick = { picking = null }) {
                    Text(stringResource(R.string.lon_cancel), color = c.muted, style = OnlineType.chip)
                }
            },
            text = {
                TimePicker(
                    state = state,
                    colors = TimePickerDefaults.colors(
                        selectorColor = c.primary,
                        timeSelectorSelectedContainerColor = c.tint,
                        timeSelectorSelectedContentColor = c.primaryDark,
                    ),
                )
            },
            containerColor = Color.White,
        )
    }
}

/** A tappable time in the range dialog, with its label above it. */
@Composable
private fun TimeBox(
    value: String,
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val c = LocalOnlineColors.current
    val shape = RoundedCornerShape(14.dp)
    // Clipping comes before background, border and clickable so all three follow the rounded
    // shape. Padding comes after clickable so the touch area includes it, and screen readers hear
    // the label followed by the value as one description.
    Column(
        modifier.heightIn(min = 56.dp)
            .clip(shape)
            .background(Color.White)
            .border(2.dp, c.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .semantics { contentDescription = "$label $value" },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = c.muted, style = OnlineType.rowSub.copy(fontSize = 11.sp))
        Text(value, color = c.ink, style = OnlineType.mono.copy(fontSize = 18.sp))
    }
}
