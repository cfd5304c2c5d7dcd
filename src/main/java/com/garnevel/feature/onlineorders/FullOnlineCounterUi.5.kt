package com.garnevel.feature.onlineorders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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

@Composable
private fun BuffetOrderSummaryCard(request: OrderRequest) {
    val cs = MaterialTheme.colorScheme
    // Pickup time is converted to the device's current time zone, so two tills in different zones
    // show different clock times. A null pickup gives a null label and hides the row.
    val pickupLabel =
        request.scheduledPickup?.atZoneSameInstant(ZoneId.systemDefault())?.format(PICKUP_TIME)
    // Only the exact, case-sensitive values "Cash" and "CashOnDelivery" get the cash-at-pickup
    // text. Every other method goes to onlinePaymentMethodText.
    val paymentLabel = if (request.paymentMethod in setOf("Cash", "CashOnDelivery")) {
        stringResource(R.string.onl_full_cash_pickup)
    } else {
        onlinePaymentMethodText(request)
    }
    // This line follows the verification flag alone, not the payment method, so a cash order
    // marked verified still reads as paid.
    val collected = stringResource(
        if (request.isPaymentVerified) R.string.onl_pay_state_paid else R.string.onl_full_collect,
    )
    Surface(
        modifier = Modifier.fillMaxWidth().automationId("onlineBuffetSummary"),
        shape = RoundedCornerShape(16.dp),
        color = cs.surface,
        border = BorderStroke(1.dp, cs.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Pickup time and payment terms, each shown only when it has text.
            if (!pickupLabel.isNullOrBlank()) {
                BuffetSummaryRow(stringResource(com.garnevel.core.fnbui.R.string.oot_slip_pickup_at), pickupLabel)
            }
            if (paymentLabel.isNotBlank()) {
                BuffetSummaryRow(stringResource(R.string.onl_payment), paymentLabel)
            }
            HorizontalDivider(color = cs.outlineVariant)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = collected,
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = cs.onSurfaceVariant,
                )
                // Grand total of the order.
                Text(
                    text = request.grandTotal.moneyText(),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

@Composable
private fun BuffetSummaryRow(label: String, value: String) {
    val cs = MaterialTheme.colorScheme
    // After the 12dp gap, the two weights split the remaining width 42:58. For example, a 312dp
    // row leaves 300dp, split into 126dp and 174dp.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = label,
            modifier = Modifier.weight(0.42f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = cs.onSurfaceVariant,
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.58f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The month abbreviation follows the device's default locale, and the hour uses the 24-hour clock.
 */
private val PICKUP_TIME = DateTimeFormatter.ofPattern("dd MMM · HH:mm")
