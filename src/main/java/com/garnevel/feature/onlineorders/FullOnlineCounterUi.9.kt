package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.fnbui.R as FnbR
import com.garnevel.core.posui.automationId

// Slip-only online print settings card: the auto-print switch, the delivery chit
// switch shown only when a value is given, the test print button and its notice.
@Composable
fun SlipOnlyOnlinePrintSettingsCard(
    autoPrint: Boolean,
    chitWhenReady: Boolean?,
    receiptPrinterNumber: Int,
    testPrintNotice: String,
    onAutoPrintChange: (Boolean) -> Unit,
    onChitReadyChange: (Boolean) -> Unit,
    onTestPrint: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text column all leftover width, which keeps the switch at the
            // row's end.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(stringResource(FnbR.string.oop_auto_title), fontWeight = FontWeight.Bold)
                Text(
                    stringResource(FnbR.string.oop_row_slip),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The switch holds no state of its own and only moves once the caller passes back the
            // new autoPrint value.
            Switch(
                checked = autoPrint,
                onCheckedChange = onAutoPrintChange,
                modifier = Modifier.automationId("switchOnlineAutoPrint"),
            )
        }
        // A null value hides the whole chit row, while false still shows it switched off, so
        // callers pass null rather than false to leave the option out.
        chitWhenReady?.let { chitReady ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(FnbR.string.oop_chit_ready_title), fontWeight = FontWeight.Bold)
                    Text(
                        stringResource(FnbR.string.oop_chit_ready_hint),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(
                    checked = chitReady,
                    onCheckedChange = onChitReadyChange,
                    modifier = Modifier.automationId("switchDeliveryChitWhenReady"),
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The printer number is formatted into this feature's own string, not a shared
            // resource.
            Text(
                stringResource(
                    R.string.onl_full_receipt_printer,
                    receiptPrinterNumber,
                ),
                modifier = Modifier.weight(1f),
            )
            OutlinedButton(
                onClick = onTestPrint,
                modifier = Modifier.automationId("btnOnlineTestPrint"),
            ) {
                TestPrintButtonContent()
            }
        }
        // Both empty and whitespace-only notices are skipped, so passing a blank string clears the
        // message without leaving an empty line.
        if (testPrintNotice.isNotBlank()) {
            Text(
                testPrintNotice,
                modifier = Modifier.automationId("onlineTestPrintNotice"),
            )
        }
    }
}
