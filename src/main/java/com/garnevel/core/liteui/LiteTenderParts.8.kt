package com.garnevel.core.liteui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.posui.automationId
import java.math.BigDecimal

// Content of the sale-done screen: the tick, title, call number, receipt, totals and the action area.
@Composable
private fun LiteSaleDoneScaffold(
    newSale: Boolean,
    primaryButton: String,
    onPrimary: () -> Unit,
    touched: MutableState<Boolean>,
    done: MutableState<Boolean>,
    title: String,
    callNumber: String?,
    receiptNumber: String?,
    total: BigDecimal?,
    totalLabel: String?,
    showChange: Boolean,
    changeDue: BigDecimal,
    summary: @Composable ColumnScope.() -> Unit,
    footer: @Composable ColumnScope.() -> Unit,
) {
    // In new-sale mode the whole screen is the tap target, and only once done is true. With
    // indication null there is no ripple.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Observes every press without consuming it, so the clickable below still gets the
                // event, and touched turns true even while the tap-to-continue action is disabled.
                // The loop ends only when the modifier leaves composition.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Press) {
                            touched.value = true
                        }
                    }
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = done.value && newSale,
                onClickLabel = primaryButton,
                role = Role.Button,
                onClick = onPrimary,
            )
            .automationId(if (newSale) "btnNewSale" else "saleDone"),
    ) {
        // The bottom padding keeps scrolled content clear of the overlay at the bottom. It is 80dp
        // for the hint row and 172dp for the footer plus the 56dp button and its 24dp padding.
        Column(
            modifier = Modifier.fillMaxSize().padding(bottom = if (newSale) 80.dp else 172.dp)
                .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The tick is announced as the title and marked as a heading, so a screen reader reads
            // the title instead of the glyph.
            Text(
                "✓",
                color = LocalLitePalette.current.green,
                fontSize = 60.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading(); contentDescription = title },
            )
            Text(title, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(12.dp))

            // Large call number.
            callNumber?.takeIf { it.isNotBlank() }?.let { cn ->
                Text(
                    text = stringResource(R.string.lui_call_number, cn),
                    style = MaterialTheme.typography.displayMedium.copy(
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                    ),
                    modifier = Modifier.automationId("callNoBadge"),
                )
                Spacer(Modifier.height(10.dp))
            }
            receiptNumber?.let {
                Text(
                    stringResource(R.string.checkout_receipt, it),
                    style = MaterialTheme.typography.bodyMedium, color = LocalLitePalette.current.muted,
                )
            }

            // The tiles need both values. The change is passed only when showChange is true.
            if (total != null && totalLabel != null) {
                LiteDoneTiles(total, if (showChange) changeDue else null, totalLabel)
            }

            summary()

            // Change is shown standalone only when the tiles are absent, and only if it is above
            // zero. If total is set but totalLabel is null, neither the tiles nor this block shows
            // the change.
            if (total == null && changeDue > BigDecimal.ZERO) {
                Spacer(Modifier.height(26.dp))
                Text(
                    stringResource(R.string.checkout_change_due),
                    style = MaterialTheme.typography.bodyMedium, color = LocalLitePalette.current.muted,
                )
                Spacer(Modifier.height(2.dp))
                MoneyText(
                    changeDue,
                    style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Bold),
                )
            }
        }

        if (newSale) {
            // Tap-anywhere hint.
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, and the text next to it carries the meaning.
                Icon(
                    Icons.Filled.TouchApp, contentDescription = null,
                    tint = LocalLitePalette.current.muted, modifier = Modifier.size(22.dp),
                )
                Text(
                    stringResource(R.string.checkout_tap_anywhere),
                    style = MaterialTheme.typography.bodyLarge, color = LocalLitePalette.current.muted,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // Footer actions and the primary button.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                footer()
                // This button carries "btnNewSale" only when the box is tagged "saleDone", so each
                // mode has one element with that id.
                Button(
                    onClick = onPrimary,
                    modifier = Modifier.fillMaxWidth().height(56.dp).automationId("btnNewSale"),
                ) { Text(primaryButton) }
            }
        }
    }
}
