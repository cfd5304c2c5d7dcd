package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garnevel.core.posui.automationId
import java.math.BigDecimal

// Contenido de la tarjeta de cobro externo: icono + monto + indicación de confirmación.
@Composable
private fun ColumnScope.LiteExternalTenderContent(provider: String, remaining: BigDecimal, currencyCode: String) {
    val p = LocalLitePalette.current
    // The 36dp icon centred in this 72dp box leaves 18dp on every side.
    Box(
        modifier = Modifier
            .size(72.dp)
            .background(p.light2.copy(alpha = 0.5f), RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative, so it has no content description; the text below already states
        // the amount and provider, and screen readers would otherwise announce the card twice.
        Icon(Icons.Filled.AccountBalanceWallet, contentDescription = null, modifier = Modifier.size(36.dp), tint = p.primary)
    }
    Spacer(Modifier.height(16.dp))
    Text(
        stringResource(R.string.checkout_external_collect, money(currencyCode, remaining), provider),
        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        stringResource(R.string.checkout_external_confirm_hint, provider),
        style = MaterialTheme.typography.bodyMedium, color = p.muted, textAlign = TextAlign.Center,
    )
}

/** Tarjeta de cobro (fondo blanco, padding 28, columna). */
@Composable
fun LiteTenderCard(content: @Composable ColumnScope.() -> Unit) {
    val p = LocalLitePalette.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Color.White,
        border = BorderStroke(1.dp, p.light2),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

/**
 * Botón para abrir la configuración de pagos cuando falta el carril QR Pay.
 */
@Composable
fun LiteQrMissingAction(onOpenPayments: () -> Unit) {
    Surface(color = Color.White, shadowElevation = 8.dp) {
        Button(
            onClick = onOpenPayments,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(56.dp).automationId("btnAddPaymentQRPay"),
        ) { Text(stringResource(R.string.checkout_add_payment_qrpay_needs_sdk)) }
    }
}
