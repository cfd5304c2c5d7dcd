package com.garnevel.core.liteui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces

import java.math.BigDecimal

private const val DISMISS_ARM_MILLIS = 400L
private val SECTION_SPACING: Dp = 14.dp
// Four 60dp keypad rows plus three 8dp gaps between them.
private val KEYPAD_MIN_HEIGHT: Dp = 60.dp * 4f + 8.dp * 3f

/** Money render with the active symbol + configured decimals. */
@Composable
private fun money(
    symbol: String,
    amount: BigDecimal
): String = "$symbol${NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)}"

/** Card authorise screen. */
@Composable
fun LiteCardTender(total: BigDecimal) {
    val sym = LocalCurrencySymbol.current
    LiteTenderCard {
        // The palette is read inside the card's content lambda.
        val palette = LocalLitePalette.current
        // A 72dp tile holding a 36dp centred icon leaves an 18dp margin on each side.
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(palette.light2.copy(alpha = 0.5f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The icon is decorative, so contentDescription is null; the text below carries the
            // instruction.
            Icon(
                imageVector = Icons.Filled.CreditCard,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = palette.primary
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.checkout_card_tap_insert_swipe),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(6.dp))
        // The amount is the symbol followed directly by the formatted total, with no space, using
        // the configured decimal places.
        Text(
            text = stringResource(R.string.checkout_card_authorise, money(sym, total)),
            color = palette.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the first dot is ever tinted primary, because the index check is fixed.
            repeat(3) { idx ->
                val tint = if (idx == 0) palette.primary else palette.light2
                // Three 8dp dots with 8dp gaps make the row 3*8 + 2*8 = 40dp wide.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(tint, CircleShape),
                )
            }
        }
    }
}
