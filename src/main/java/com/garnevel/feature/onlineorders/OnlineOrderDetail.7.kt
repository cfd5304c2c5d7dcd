package com.garnevel.feature.onlineorders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.posui.automationId
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 24-hour clock, e.g. 14:05, with no date part.
 */
private val ORDER_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

// Lists the non-blank details of an online order as label and value rows inside a bordered surface.
@Composable
fun OrderFacts(order: OrderRequest) {
    // True only when all three identifiers are null or blank. Only the customer row depends on it.
    val idsUnknown = order.externalOrderId.isNullOrBlank() &&
        order.tableNumber.isNullOrBlank() &&
        order.orderNo.isNullOrBlank()
    // This is computed even when the payment row is later hidden by showsPaymentPanel.
    val paymentText = if (FullCashPickup.showsPayAtPickup(order)) payAtPickupText(order) else onlinePaymentMethodText(order)
    // listOfNotNull drops the rows switched off by takeIf or takeUnless. The filter then drops
    // blank values, so a field that is null and mapped to "" never gets a row.
    val facts = listOfNotNull(
        // Hidden when the order has no other identifier.
        (R.string.onl_customer to order.customerName).takeUnless { idsUnknown },
        R.string.onl_phone to order.customerPhone,
        // Shown only for delivery orders.
        (R.string.onl_address to order.deliveryAddressText).takeIf { order.isDelivery },
        R.string.onl_notes to (order.specialRequest ?: ""),
        R.string.onl_order_no to (order.orderNo ?: ""),
        R.string.onl_wanted to (order.scheduledPickup?.atZoneSameInstant(ZoneId.systemDefault())?.format(ORDER_TIME) ?: ""),
        // Hidden when the payment panel is shown.
        (R.string.onl_payment to paymentText).takeUnless { order.showsPaymentPanel },
        R.string.onl_rider to (order.driverName ?: ""),
        R.string.onl_reason to (order.resolutionReason ?: ""),
    ).filter { it.second.isNotBlank() }
    // With no rows, nothing is drawn, not even an empty bordered surface.
    if (facts.isEmpty()) return
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth().automationId("onlineFacts"),
        shape = RoundedCornerShape(16.dp),
        color = colors.surfaceContainerLow,
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            facts.forEach { (label, value) ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Weights 0.34 and 0.66 split the width left after the 12dp gap, about one
                    // third for the label and two thirds for the value.
                    Text(stringResource(label), modifier = Modifier.weight(0.34f), color = colors.onSurfaceVariant, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(value, modifier = Modifier.weight(0.66f), fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
                }
            }
        }
    }
}
