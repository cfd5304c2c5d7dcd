package com.garnevel.core.fnbui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.model.CounterDeliveryChannel
import com.garnevel.core.model.DeliveryBookingProblem

@Composable
fun orderLabel(c: CounterDeliveryChannel): String = stringResource(when (c) {
    CounterDeliveryChannel.Phone -> R.string.dlv_order_phone
    CounterDeliveryChannel.WhatsApp -> R.string.dlv_order_whatsapp
    CounterDeliveryChannel.Line -> R.string.dlv_order_line
})

@Composable
fun deliveryFeeLabel(): String = stringResource(R.string.dlv_fee_label)
@Composable
fun deliveryApprovalTitle(): String = stringResource(R.string.dlv_approval_title)

private fun channelColor(c: CounterDeliveryChannel): Color = when (c) {
    CounterDeliveryChannel.Phone -> Color(0xFFF28C28)
    CounterDeliveryChannel.WhatsApp -> Color(0xFF1E9E54)
    CounterDeliveryChannel.Line -> Color(0xFF12805C)
}

@Composable
private fun problemText(problem: DeliveryBookingProblem): String = stringResource(when (problem) {
    DeliveryBookingProblem.ChannelOff -> R.string.dlv_problem_channel
    DeliveryBookingProblem.NoPhone -> R.string.dlv_problem_phone
    // None has no message of its own and shows the same text as NoAddress. The when must still
    // name it because an expression when has to cover every value.
    DeliveryBookingProblem.NoAddress, DeliveryBookingProblem.None -> R.string.dlv_problem_address
    DeliveryBookingProblem.OutsideArea -> R.string.dlv_problem_outside
    DeliveryBookingProblem.ManualFeeInvalid -> R.string.dlv_problem_fee
    DeliveryBookingProblem.NoReason -> R.string.dlv_problem_reason
    DeliveryBookingProblem.NoFeeProduct -> R.string.dlv_problem_product
})

@Composable
private fun ChoiceChip(
    label: String,
    icon: ImageVector?,
    iconTint: Color?,
    on: Boolean,
    tag: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val sc = MaterialTheme.colorScheme
    // Clip comes first so the background and click ripple stay inside the rounded shape. Padding
    // comes after clickable so the padded area also takes taps.
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .border(if (on) 2.dp else 1.dp, if (on) sc.primary else sc.outline, RoundedCornerShape(14.dp))
            .background(if (on) sc.primaryContainer else sc.surface)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { selected = on }
            .padding(horizontal = 12.dp)
            .fnbTestTag(tag),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label Text already names the chip. A null
        // iconTint falls back to the selection colours.
        if (icon != null) Icon(icon, null, Modifier.size(20.dp), tint = iconTint ?: if (on) sc.onPrimaryContainer else sc.onSurfaceVariant)
        Text(label, color = if (on) sc.onPrimaryContainer else sc.onSurface, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
