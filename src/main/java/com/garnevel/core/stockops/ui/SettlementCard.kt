package com.garnevel.core.stockops.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.stockops.SettlementSummary
import com.garnevel.core.stockops.automationId

/**
 * One settlement in the reconciliation list: vendor, number and status on top, the delivered/sold
 * line and the payable amount below. Tapping it calls [onOpen].
 */
@Composable
fun SettlementCard(
    summary: SettlementSummary,
    strings: SettlementStrings,
    onOpen: () -> Unit,
) {
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().automationId("settlement_" + summary.no),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    summary.supplierName,
                    modifier = Modifier.weight(1f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A payment already on its way is named as such whatever the status label says.
                Text(
                    if (summary.isPaymentInFlight) strings.paymentInFlight else strings.status(summary.status),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Text(summary.no, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                strings.unitsLine(summary.lineCount, summary.totalDeliveredQuantity, summary.totalPosSoldQuantity),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(Modifier.fillMaxWidth()) {
                Text(strings.payable, modifier = Modifier.weight(1f), fontSize = 13.sp)
                Text(strings.money(summary.totalPayableAmount), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
