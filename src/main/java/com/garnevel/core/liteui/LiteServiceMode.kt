/*
 * Draws a two-segment row whose clicks report the chosen mode through onChange as a Boolean, true
 * for takeaway. It keeps no state, so the highlight moves only after the caller passes the new
 * value back in.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garnevel.core.posui.automationId

/**
 * The DINE IN | TAKEAWAY toggle.
 *
 * [takeaway] is the *selected* state; the segmented-button row always shows both options.
 */
@Composable
fun LiteServiceMode(
    takeaway: Boolean,
    onChange: (Boolean) -> Unit,
) {
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // Each segment takes weight 1f, splitting the row width in half; selected is the negation
        // of takeaway, so exactly one segment is highlighted at a time.
        SegmentedButton(
            selected = !takeaway,
            onClick = { onChange(false) },
            shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
            modifier = Modifier.weight(1f).automationId("serviceModeDineIn"),
            label = { Text("DINE IN", style = MaterialTheme.typography.labelLarge) },
        )
        // Index 1 of count 2 gives this segment the trailing end shape, pairing with index 0
        // above.
        SegmentedButton(
            selected = takeaway,
            onClick = { onChange(true) },
            shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
            modifier = Modifier.weight(1f).automationId("serviceModeTakeaway"),
            label = { Text("TAKEAWAY", style = MaterialTheme.typography.labelLarge) },
        )
    }
}
