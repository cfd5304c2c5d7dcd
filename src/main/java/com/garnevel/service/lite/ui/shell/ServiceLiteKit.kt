/*
 * Shared building blocks for the service screens: a clock-time formatter, a tall full-width
 * button, status chips and a label/value row. StatusChipView takes its text from statusLabel and
 * its colors from chipColors. Both switch exhaustively over StatusChip, so a new status must be
 * mapped in both before the code compiles.
 */
package com.garnevel.service.lite.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.posui.automationId
import com.garnevel.service.lite.R
import com.garnevel.service.lite.domain.StatusChip
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One formatter is shared by every call, since DateTimeFormatter is immutable and thread-safe; HH
 * gives 24-hour hours.
 */
private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Formats the time as HH:mm in the given zone, or in the device zone when none is given. */
fun hhmm(time: OffsetDateTime, zone: ZoneId?): String =
    time.atZoneSameInstant(zone ?: ZoneId.systemDefault()).format(TIME)

/** A full-width, 56dp-tall button tagged with an automation id. */
@Composable
fun ThumbButton(
    text: String,
    onClick: () -> Unit,
    id: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The caller's modifier comes first, so any padding it carries sits outside the fixed width
    // and the 56dp height.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .automationId(id),
    ) {
        Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

/**
 * Composable because stringResource reads the current resources, so the label follows the active
 * locale.
 */
@Composable
fun statusLabel(chip: StatusChip): String = stringResource(
    when (chip) {
        StatusChip.Booked -> R.string.svc_status_booked
        StatusChip.Confirmed -> R.string.svc_status_confirmed
        StatusChip.InProgress -> R.string.svc_status_in_progress
        StatusChip.Completed -> R.string.svc_status_completed
        StatusChip.NoShow -> R.string.svc_status_no_show
        StatusChip.Cancelled -> R.string.svc_status_cancelled
    }
)

@Composable
fun StatusChipView(chip: StatusChip, modifier: Modifier = Modifier) {
    // The first value of the pair is the chip background and the second is the text color.
    val (bg, fg) = chipColors(chip)
    // A 50 percent corner radius rounds the short sides fully into a pill.
    Surface(shape = RoundedCornerShape(50), color = bg, modifier = modifier) {
        Text(statusLabel(chip), Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, color = fg)
    }
}

/**
 * Confirmed and InProgress take their colors from LitePalette.retail, while the other statuses use
 * fixed ARGB values.
 */
private fun chipColors(chip: StatusChip): Pair<Color, Color> = when (chip) {
    StatusChip.Booked -> Color(0xFFE8EAF0) to Color(0xFF3B4256)
    StatusChip.Confirmed -> LitePalette.retail.light2 to LitePalette.retail.primaryDark
    StatusChip.InProgress -> LitePalette.retail.amberLight to LitePalette.retail.amberDark
    StatusChip.Completed -> Color(0xFFDDF2E3) to Color(0xFF1D6B34)
    StatusChip.NoShow -> Color(0xFFFCE9CF) to Color(0xFF7A4A00)
    StatusChip.Cancelled -> Color(0xFFEDEDED) to Color(0xFF666666)
}

@Composable
fun LabelValue(label: String, value: String, modifier: Modifier = Modifier, strong: Boolean = false) {
    // SpaceBetween pins the label to the left edge and the value to the right.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // With strong set, the value switches to titleMedium bold, which emphasises a row such as
        // a total.
        Text(value, style = if (strong) MaterialTheme.typography.titleMedium else
            MaterialTheme.typography.bodyMedium, fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal)
    }
}
