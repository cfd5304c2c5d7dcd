package com.garnevel.feature.onlineorders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.automationId

/** "Pick rider" section: a list of riders to choose from; calls [onOpen] once when first shown. */
@Composable
private fun RiderPicker(
    riders: List<OnlineRider>,
    enabled: Boolean,
    onPick: (OnlineRider) -> Unit,
    onOpen: () -> Unit,
) {
    // Keyed on Unit, so this runs once each time the picker enters composition, not when the rider
    // list changes on recomposition.
    LaunchedEffect(Unit) { onOpen() }
    SectionLabel(stringResource(R.string.onl_pick_rider))
    if (riders.isEmpty()) {
        Text(stringResource(R.string.onl_no_riders), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            riders.forEach { rider ->
                Surface(
                    onClick = { onPick(rider) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).automationId("riderRow-${rider.riderId}"),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.7f)),
                    enabled = enabled,
                ) {
                    Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.Center) {
                        Text(rider.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A null or blank telephone shows only the name; the 56dp minimum height
                        // keeps rows even.
                        rider.telephone?.takeIf { it.isNotBlank() }?.let {
                            Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/**
 * An expression `when` with no `else`, so a new status fails to compile until it is given a tone.
 */
fun statusTone(status: OrderRequestStatus): Tone = when (status) {
    OrderRequestStatus.Pending, OrderRequestStatus.FeeChangeAwaitingCustomer -> Tone.Warning
    OrderRequestStatus.Accepted, OrderRequestStatus.Preparing -> Tone.Info
    OrderRequestStatus.ReadyForPickup, OrderRequestStatus.OutForDelivery -> Tone.Success
    OrderRequestStatus.Delivered, OrderRequestStatus.Completed -> Tone.Quiet
    OrderRequestStatus.Rejected, OrderRequestStatus.Cancelled -> Tone.Error
}

/**
 * Composable only because Error and Quiet read the theme; the other three are fixed colors that do
 * not follow the color scheme.
 */
@Composable
fun Tone.container(): Color = when (this) {
    Tone.Warning -> Color(0xFFFFE6B0)
    Tone.Info -> Color(0xFFDCE7FF)
    Tone.Success -> Color(0xFFD3F1DC)
    Tone.Error -> MaterialTheme.colorScheme.errorContainer
    Tone.Quiet -> MaterialTheme.colorScheme.surfaceVariant
}

/**
 * Each tone's content color must stay paired with its container color from `container()` so text
 * stays readable.
 */
@Composable
fun Tone.content(): Color = when (this) {
    Tone.Warning -> Color(0xFF5A3A00)
    Tone.Info -> Color(0xFF0D3880)
    Tone.Success -> Color(0xFF0C5528)
    Tone.Error -> MaterialTheme.colorScheme.onErrorContainer
    Tone.Quiet -> MaterialTheme.colorScheme.onSurfaceVariant
}
