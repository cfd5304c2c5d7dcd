package com.garnevel.core.liteui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.posui.automationId

/**
 * Bottom bar with pay-and-print and plain pay buttons; both are disabled while busy.
 */
@Composable
fun LitePayActionBar(
    enabled: Boolean,
    busy: Boolean,
    allowNoSlip: Boolean,
    onPayPrint: () -> Unit,
    onPay: () -> Unit,
    primaryLabel: String = stringResource(R.string.checkout_pay_print),
    secondaryLabel: String = stringResource(R.string.checkout_pay),
    hasPrinter: Boolean = true,
) {
    // Set when a button is tapped while paying is not enabled; shows the tender hint.
    var showDisabled by remember { mutableStateOf(false) }

    Surface(color = Color.White, shadowElevation = 8.dp) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // showDisabled is never reset, so after one rejected tap the hint reappears whenever
            // enabled turns false again.
            if (showDisabled && !enabled) {
                Text(
                    stringResource(R.string.checkout_check_tender),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (hasPrinter) {
                    // The button's own enabled flag follows only busy, so a tap while paying is
                    // not enabled still lands here and reveals the tender hint instead of doing
                    // nothing.
                    Button(
                        onClick = {
                            if (enabled) onPayPrint() else showDisabled = true
                        },
        modifier = Modifier
            .weight(1f)
            .height(56.dp)
            .automationId("btnPayPrint"),
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = LocalLitePalette.current.primary,
                        ),
                    ) {
                        // Only this button shows the charging text while busy; the secondary one
                        // keeps its label.
                        Text(
                            if (busy) stringResource(R.string.checkout_charging)
                            else primaryLabel,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
                // Without a printer the plain pay button always shows, so the bar never ends up
                // empty. With a printer it shows only when paying without a slip is allowed.
                if (allowNoSlip || !hasPrinter) {
                    OutlinedButton(
                        onClick = {
                            if (enabled) onPay() else showDisabled = true
                        },
        modifier = Modifier
            .weight(1f)
            .height(56.dp)
            .automationId("btnPay"),
                        enabled = !busy,
                    ) {
                        Text(
                            secondaryLabel,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
