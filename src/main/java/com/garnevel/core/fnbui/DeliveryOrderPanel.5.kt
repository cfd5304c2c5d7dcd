package com.garnevel.core.fnbui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.model.CounterDeliveryChannel
import com.garnevel.core.model.DeliveryBooking

@Composable
fun DeliveryTicketCard(
    booking: DeliveryBooking,
    currencySymbol: String,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier
) {
    val cs = MaterialTheme.colorScheme
    Column(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(cs.primaryContainer.copy(alpha = 0.35f))
            .padding(horizontal = 12.dp, vertical = 8.dp).fnbTestTag("deliveryTicketHeader"),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the Phone channel gets the phone icon; WhatsApp and Line share the chat icon.
            // The description is null because the label beside it names the channel.
            Icon(
                if (booking.channel == CounterDeliveryChannel.Phone) Icons.Outlined.Phone else Icons.Outlined.Chat,
                null, Modifier.size(18.dp), tint = channelColor(booking.channel),
            )
            // The weight lets the label take the leftover width, so a long label is cut with an
            // ellipsis and the edit button keeps its size.
            Text(
                orderLabel(booking.channel), Modifier.weight(1f),
                fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            TextButton(onClick = onEdit, modifier = Modifier.heightIn(min = 36.dp).fnbTestTag("btnDeliveryEdit")) {
                Text(stringResource(R.string.dlv_edit_short), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
        }
        // A fee whose sign is zero shows the free label instead of a formatted zero amount; any
        // other fee, including a negative one, goes through deliveryMoney.
        val feeText = if (booking.fee.signum() == 0) stringResource(R.string.dlv_free)
                      else deliveryMoney(currencySymbol, booking.fee)
        Text(stringResource(R.string.dlv_ticket_fee, feeText), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // Blank parts are dropped so no stray separators appear: name "A", blank phone and address
        // "B" give "A - B". If all three are blank, the line is empty.
        val detail = listOf(booking.customerName, booking.phone, booking.address)
            .filter { it.isNotBlank() }.joinToString(" - ")
        Text(detail, fontSize = 12.sp, color = cs.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The line shows only when a manual reason is set.
        booking.manualReason?.let {
            Text(stringResource(R.string.dlv_ticket_manual, it), fontSize = 12.sp, color = cs.onSurfaceVariant)
        }
    }
}

/** Entry button for delivery orders, drawn as a choice chip. */
@Composable
fun DeliveryEntryButton(label: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    ChoiceChip(label, Icons.Outlined.Place, null, active, "btnDelivery", modifier, onClick)
}

/** Human label for a channel. */
@Composable
fun channelLabel(c: CounterDeliveryChannel): String = stringResource(
    when (c) {
        // The when is exhaustive, so adding a channel requires a label here.
        CounterDeliveryChannel.Phone -> R.string.dlv_channel_phone
        CounterDeliveryChannel.WhatsApp -> R.string.dlv_channel_whatsapp
        CounterDeliveryChannel.Line -> R.string.dlv_channel_line
    }
)
