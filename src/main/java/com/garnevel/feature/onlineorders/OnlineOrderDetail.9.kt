package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import java.math.BigDecimal

@Composable
private fun TotalCard(
    request: OrderRequest,
) {
    val scheme = MaterialTheme.colorScheme
    val charge: BigDecimal? = deliveryChargeValue(request)
    val discount: BigDecimal? = deliveryDiscountValue(request)

    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Top section: credit applied + price lines, shown only when there is something besides the total.
        if (charge != null || discount != null || request.creditApplied.signum() > 0) {
            // Only a positive credit shows a row; zero or negative credit is hidden, and it is
            // printed with a minus sign because it reduces the total.
            if (request.creditApplied.signum() > 0) {
                SummaryRow(
                    stringResource(com.garnevel.core.fnbui.R.string.kd_khaidelivery_credit),
                    "-${moneyText(request.creditApplied)}",
                )
            }
            // Items row appears whenever the top section does, even when credit is its only
            // reason.
            SummaryRow(
                stringResource(R.string.onl_items),
                moneyText(OnlineOrderTotals.items(request)),
            )
            // Only null hides the charge row; a zero charge still shows.
            charge?.let {
                SummaryRow(stringResource(chargeLabel(request)), moneyText(it))
            }
            discount?.let {
                SummaryRow(
                    stringResource(R.string.onl_discount),
                    "-${moneyText(it)}",
                )
            }
            // Divider lives inside the condition, so a bare total has no separator above it.
            HorizontalDivider(color = scheme.outlineVariant)
        }

        // Bottom section: total (always shown).
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.onl_total),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.ExtraBold,
                fontSize = 17.sp,
            )
            Text(
                moneyText(OnlineOrderTotals.total(request)),
                modifier = Modifier.automationId("onlineTotal"),
                fontWeight = FontWeight.ExtraBold,
                fontSize = 24.sp,
                color = scheme.primary,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun SummaryRow(label: String, value: String) {
    // Top alignment keeps a wrapped label level with the single-line value.
    Row(verticalAlignment = Alignment.Top) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1)
    }
}
