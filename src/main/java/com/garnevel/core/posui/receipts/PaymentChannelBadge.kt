/*
 * Renders a small coloured badge that shows how a bill was paid, working from a list of payments.
 * paymentBadgeStyle reduces the non-revoked payments to their distinct channels and picks a style:
 * null for none, SplitStyle for several, or the styleOf result for exactly one.
 * PaymentChannelBadge takes the icon and colours from that style and picks a light or dark tint
 * from the surface luminance. It then recomputes the same channel set to decide whether to show
 * the payment methods' labels or the style's own label.
 */
package com.garnevel.core.posui.receipts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.LocalMoneyColor
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentChannel
import com.garnevel.core.posui.R

/**
 * Every multi-channel settlement uses this style. Its colours match the Manual style in styleOf,
 * so only the split icon and label tell the two apart.
 */
private val SplitStyle = PaymentBadgeStyle(
    icon = Icons.Filled.CallSplit,
    label = R.string.payment_channel_split,
    tint = Color(0xFF5B6B63),
    darkTint = Color(0xFFB6C2BB),
)

/**
 * Compact icon + label badge for how a bill was settled. Colour comes from the [PaymentChannel],
 * or from the money palette when [palette] is set. A single-channel settlement shows the payment
 * methods' own labels; payments spanning several channels show one badge with a split icon.
 * Nothing is drawn when no payment is active.
 */
@Composable
fun PaymentChannelBadge(
    payments: List<Payment>,
    modifier: Modifier = Modifier,
    palette: Boolean = false,
) {
    // Returning here draws nothing at all, not even an empty Surface, when the list is empty or
    // every payment is revoked.
    val style = paymentBadgeStyle(payments) ?: return
    val scheme = MaterialTheme.colorScheme
    // A surface luminance below 0.5 counts as a dark theme, which selects darkTint and the
    // stronger background alpha.
    val dark = scheme.surface.luminance() < 0.5f
    // With palette on, the channel colour is ignored and LocalMoneyColor supplies the content
    // colour, while the icon still comes from the style.
    val tint = if (palette) LocalMoneyColor.current else if (dark) style.darkTint else style.tint
    // Without palette, the background is the tint itself at 22% alpha on dark and 14% on light.
    // With palette, it is primaryContainer with a 2 dp primary border.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = if (palette) scheme.primaryContainer else tint.copy(alpha = if (dark) 0.22f else 0.14f),
        contentColor = tint,
        border = if (palette) BorderStroke(2.dp, scheme.primary) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text label beside it carries the
            // meaning.
            Icon(style.icon, contentDescription = null, modifier = Modifier.size(14.dp))
            // Single channel → the payment methods' own labels; otherwise, or when none
            // has a label, the style's label.
            val activePayments = payments.filter { !it.isRevoked }
            // This uses the same revoked filter and distinct as paymentBadgeStyle, so
            // channels.size == 1 here exactly when the style is a channel style rather than
            // SplitStyle.
            val channels = activePayments.map { it.paymentChannel }.distinct()
            // Example: two Card payments whose paymentMethodText labels are both "Visa" collapse
            // to "Visa", and adding a third labelled "Amex" gives "Visa + Amex". Payments with
            // blank code and name are skipped. If none remain, the empty join becomes null and the
            // style label is used.
            val methodLabel = when {
                channels.size == 1 -> activePayments
                    .mapNotNull { payment ->
                        if (payment.code.isBlank() && payment.name.isBlank()) null
                        else paymentMethodText(payment.code, payment.name).takeIf { it.isNotBlank() }
                    }
                    .distinct()
                    .joinToString(" + ")
                    .ifBlank { null }
                else -> null
            } ?: stringResource(style.label)
            // The text is kept to one line with an ellipsis, so long joined labels are cut off
            // instead of wrapping the badge.
            Text(
                text = methodLabel,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Visual identity of a payment settlement: the channel's style when all active payments share
 * one channel, the split style when they span several, null when no payment is active.
 */
fun paymentBadgeStyle(payments: List<Payment>): PaymentBadgeStyle? {
    // Example: Cash, a revoked Card and Cash yield [Cash], giving the Cash style, while Cash plus
    // QR yields SplitStyle.
    val channels = payments.filter { !it.isRevoked }.map { it.paymentChannel }.distinct()
    if (channels.isEmpty()) return null
    if (channels.size > 1) return SplitStyle
    // single() cannot throw here because the two checks above leave exactly one channel.
    val channel = channels.single()
    return styleOf(channel)
}

/**
 * Maps each channel to its icon, label and light and dark tints. The when has no else branch, so a
 * new channel needs its own branch here. QR and ShoppingVoucher share colours, and Cash and
 * ShoppingVoucher share the Payments icon, so on screen they differ only by label or colour.
 */
fun styleOf(channel: PaymentChannel): PaymentBadgeStyle = when (channel) {
    PaymentChannel.Cash -> PaymentBadgeStyle(
        Icons.Filled.Payments, R.string.payment_channel_cash,
        Color(0xFF0E7A52), Color(0xFF4ADE80),
    )
    PaymentChannel.QR -> PaymentBadgeStyle(
        Icons.Filled.QrCode2, R.string.payment_channel_qr,
        Color(0xFF7C3AED), Color(0xFFC4B5FD),
    )
    PaymentChannel.EWallet -> PaymentBadgeStyle(
        Icons.Filled.AccountBalanceWallet, R.string.payment_channel_ewallet,
        Color(0xFF00977D), Color(0xFF5EEAD4),
    )
    PaymentChannel.Card -> PaymentBadgeStyle(
        Icons.Filled.CreditCard, R.string.payment_channel_card,
        Color(0xFF3F4EA8), Color(0xFF93A4F5),
    )
    PaymentChannel.Credit -> PaymentBadgeStyle(
        Icons.Filled.AccountBalance, R.string.payment_channel_credit,
        Color(0xFFB45309), Color(0xFFFBBF24),
    )
    PaymentChannel.Marketplace -> PaymentBadgeStyle(
        Icons.Filled.DeliveryDining, R.string.payment_channel_marketplace,
        Color(0xFFD98A2B), Color(0xFFFDBA74),
    )
    PaymentChannel.ShoppingVoucher -> PaymentBadgeStyle(
        Icons.Filled.Payments, R.string.payment_channel_shopping_voucher,
        Color(0xFF7C3AED), Color(0xFFC4B5FD),
    )
    PaymentChannel.Manual -> PaymentBadgeStyle(
        Icons.Filled.MoreHoriz, R.string.payment_channel_other,
        Color(0xFF5B6B63), Color(0xFFB6C2BB),
    )
}
