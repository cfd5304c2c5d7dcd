package com.garnevel.core.liteui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import java.math.BigDecimal

/**
 * QR quick-pay card: the merchant QR, a title naming the method and, when a
 * payload or stored image is present, scan instructions with the total.
 */
@Composable
fun LiteQrPay(
    label: String,
    total: BigDecimal,
    payload: String,
    imageStoreId: String = "",
    baseUrl: String = "",
    onOpenPayments: (() -> Unit)? = null,
    token: String = "",
) {
    val symbol = LocalCurrencySymbol.current
    LiteTenderCard {
        val palette = localLitePalette.current
        // Fixed white rather than a palette colour, so the QR sits on the same light background
        // under every palette; the light2 border separates it from the card.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            border = BorderStroke(1.dp, palette.light2),
        ) {
            LiteMerchantQr(payload, imageStoreId, baseUrl, onOpenPayments, token = token)
        }
        Spacer(Modifier.height(12.dp))
        // The title always shows, even when there is no QR to scan.
        Text(
            text = stringResource(R.string.checkout_qr_title, label),
            style = MaterialTheme.typography.titleMedium,
            color = palette.primary,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        // Both blank means there is no code to scan, so the instructions and total are left out
        // and only the title shows under the QR.
        if (payload.isNotBlank() || imageStoreId.isNotBlank()) {
            Text(
                text = stringResource(R.string.checkout_qr_scan_with, label, money(symbol, total)),
                style = MaterialTheme.typography.bodyMedium,
                color = palette.muted,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Card for an external tender, showing its name and the total due. */
@Composable
fun LiteExternalTender(name: String, total: BigDecimal) {
    val symbol = LocalCurrencySymbol.current
    LiteTenderCard {
        val palette = localLitePalette.current
        Text(
            text = name,
            style = MaterialTheme.typography.titleMedium,
            color = palette.primary,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        // Same money(symbol, total) formatting as the QR scan line, so both tenders show the total
        // alike.
        Text(
            text = money(symbol, total),
            style = MaterialTheme.typography.bodyMedium,
            color = palette.muted,
            textAlign = TextAlign.Center,
        )
    }
}
