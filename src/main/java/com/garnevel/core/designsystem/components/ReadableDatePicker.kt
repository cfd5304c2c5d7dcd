/*
 * Builds Material 3 date and date-range pickers whose locale is adjusted by
 * readableDatePickerLocale and whose Thai weekday header is redrawn. The remember functions pass
 * the default locale through that adjustment and build picker state with it. ReadableDatePicker
 * and ReadableDateRangePicker check the state's locale language. When it is "th", they hide the
 * built-in weekday labels and stack ClearThaiWeekdayRow over the picker in a Box. Any other
 * language leaves the picker unchanged.
 */
package com.garnevel.core.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerFormatter
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale

private const val ThaiSiamCalendarRegion = "GB"

/**
 * Seven labels drawn left to right in list order. Their order must match the picker's weekday
 * columns, or each label sits over the wrong column.
 */
val ClearThaiWeekdayLabels = listOf("จ.", "อ.", "พ.", "พฤ.", "ศ.", "ส.", "อา.")

/**
 * Non-Thai locales come back as given. Any Thai locale, such as th-TH, becomes a new locale with
 * only language "th" and region ThaiSiamCalendarRegion, which drops the input's own region, script
 * and extensions.
 */
fun readableDatePickerLocale(locale: Locale): Locale {
    if (locale.language != "th") return locale

    return Locale.Builder()
        .setLanguage("th")
        .setRegion(ThaiSiamCalendarRegion)
        .build()
}

@Composable
fun rememberReadableDatePickerState(
    initialSelectedDateMillis: Long? = null,
    selectableDates: SelectableDates = DatePickerDefaults.AllDates,
): DatePickerState {
    val locale = readableDatePickerLocale(Locale.getDefault())
    // Locale, initial millis and selectableDates are all keys. A change to any of them on
    // recomposition builds a fresh state and drops the current selection. A selectableDates object
    // created anew on each call also counts as a change.
    return remember(locale, initialSelectedDateMillis, selectableDates) {
        DatePickerState(
            locale = locale,
            initialSelectedDateMillis = initialSelectedDateMillis,
            selectableDates = selectableDates,
        )
    }
}

@Composable
fun rememberReadableDateRangePickerState(
    initialSelectedStartDateMillis: Long? = null,
    initialSelectedEndDateMillis: Long? = null,
    selectableDates: SelectableDates = DatePickerDefaults.AllDates,
): DateRangePickerState {
    val locale = readableDatePickerLocale(Locale.getDefault())
    // Keyed like the single-date state, with both range ends as keys.
    return remember(
        locale,
        initialSelectedStartDateMillis,
        initialSelectedEndDateMillis,
        selectableDates,
    ) {
        DateRangePickerState(
            locale = locale,
            initialSelectedStartDateMillis = initialSelectedStartDateMillis,
            initialSelectedEndDateMillis = initialSelectedEndDateMillis,
            selectableDates = selectableDates,
        )
    }
}

@Composable
fun ReadableDatePicker(
    state: DatePickerState,
    modifier: Modifier = Modifier,
    dateFormatter: DatePickerFormatter = remember { DatePickerDefaults.dateFormatter() },
) {
    // Only the state's locale decides the Thai handling, so a Thai state built elsewhere also gets
    // the overlay.
    val isThai = state.locale.language == "th"
    val baseColors = DatePickerDefaults.colors()
    val colors = if (isThai) {
        // Only the label color changes. The labels keep their layout space but are invisible under
        // the overlay.
        baseColors.copy(weekdayContentColor = Color.Transparent)
    } else {
        baseColors
    }

    // Both children start at the same top-left corner, and the later child is drawn on top.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        DatePicker(
            state = state,
            dateFormatter = dateFormatter,
            colors = colors,
            title = null,
            headline = null,
            showModeToggle = false,
        )

        if (isThai) {
            ClearThaiWeekdayRow()
        }
    }
}

@Composable
fun ReadableDateRangePicker(
    state: DateRangePickerState,
    modifier: Modifier = Modifier,
    title: (@Composable () -> Unit)? = null,
) {
    val isThai = state.locale.language == "th"
    val baseColors = DatePickerDefaults.colors()
    val colors = if (isThai) {
        baseColors.copy(weekdayContentColor = Color.Transparent)
    } else {
        baseColors
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title sits outside the Box, so it does not move the overlay relative to the picker.
        title?.invoke()
        Box(contentAlignment = Alignment.TopStart) {
            DateRangePicker(
                state = state,
                colors = colors,
                title = null,
                headline = null,
                showModeToggle = false,
            )

            if (isThai) {
                ClearThaiWeekdayRow()
            }
        }
    }
}

/**
 * Draws the Thai weekday labels over the picker's weekday row, whose own labels
 * are made transparent for Thai locales.
 */
@Composable
private fun ClearThaiWeekdayRow() {
    // The 56dp downward shift, 48dp height and 12dp padding are fixed values, so a picker with
    // different spacing would misalign the labels.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .offset(y = 56.dp)
            .height(48.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each label gets a fixed 48dp cell with its text centered.
        ClearThaiWeekdayLabels.forEach { label ->
            Box(
                modifier = Modifier.width(48.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
