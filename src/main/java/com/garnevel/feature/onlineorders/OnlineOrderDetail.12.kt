package com.garnevel.feature.onlineorders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.posui.automationId

// Button content for the online order detail screen, and small state helpers
// used by the detail and two-pane layouts.

// Centered, bold label shown inside the secondary button.
@Composable
private fun SecondaryButtonLabel(label: String) {
    Box(
        modifier = Modifier.padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

@Composable
private fun DangerButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String,
    filled: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(14.dp)
    // Filled buttons use the error color as background; outlined ones keep the surface and draw a border.
    val container =
        if (!filled) colors.surface else if (enabled) colors.error else colors.surfaceVariant
    // Disabled takes priority over filled, so a disabled button shows onSurfaceVariant text
    // whether it is filled or outlined.
    val content =
        if (!enabled) colors.onSurfaceVariant else if (filled) colors.onError else colors.error
    val border =
        if (filled) {
            null
        } else {
            // A disabled outlined button swaps the error border for the outline color at 0.7
            // alpha.
            BorderStroke(1.dp, if (enabled) colors.error else colors.outline.copy(alpha = 0.7f))
        }

    // With enabled false the Surface ignores clicks. heightIn sets only a minimum (60dp filled,
    // 52dp outlined), so a two-line label can make the button taller.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        color = container,
        contentColor = content,
        border = border,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = if (filled) 60.dp else 52.dp)
                .automationId(tag),
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Text past two lines is cut off. Filled buttons use the larger 17sp size.
            Text(
                text = label,
                fontWeight = FontWeight.ExtraBold,
                fontSize = if (filled) 17.sp else 15.sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}

/**
 * Reading value inside composition subscribes the caller to later changes.
 */
private fun State<OnlineOrdersUiState>.currentDialogState(): OnlineOrdersUiState = value

/**
 * Writing value recomposes readers of this state. Each setter changes only the state it is called
 * on.
 */
private fun MutableState<Step>.setDetailStep(step: Step) {
    this.value = step
}

private fun MutableState<String>.setDetailText(value: String) {
    this.value = value
}

private fun MutableState<OrderRejectReason>.setDetailRejectReason(value: OrderRejectReason) {
    this.value = value
}

private fun MutableState<Step>.setTwoPaneStep(step: Step) {
    this.value = step
}

private fun MutableState<String>.setTwoPaneText(value: String) {
    this.value = value
}

private fun MutableState<OrderRejectReason>.setTwoPaneRejectReason(value: OrderRejectReason) {
    this.value = value
}
