/*
 * Supplies fixed icon, badge and label contents for composable slots, each a top-level value, so
 * one lambda instance is shared by every use. Values with a RowScope receiver fit row-laid slots
 * such as Material3 button bodies, while plain ones fit icon, title or placeholder slots. Badges
 * nest one icon or short text inside Disc.
 */
package com.garnevel.core.fnbui.liteorders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.fnbui.R

// Composable lambdas used by LiteFnbOrdersUi.

internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, stringResource(R.string.lao_close))
}

/**
 * A null content description keeps screen readers from announcing this icon, unlike closeIcon,
 * which reuses the lao_close string.
 */
internal val riderBadge: @Composable () -> Unit = {
    Disc(Lao.Rider) { Icon(Icons.Filled.ShoppingBag, null, tint = Lao.Gold) }
}

/**
 * Same body as dollarTextBadge, so both draw the 36.dp badge with a literal dollar sign rather
 * than a string resource.
 */
internal val dollarBadge: @Composable () -> Unit = {
    Disc(Of.Amber, 36.dp) { Text("$", color = Color.White, fontWeight = FontWeight.ExtraBold) }
}

internal val qrBadge: @Composable () -> Unit = {
    Disc(Of.GreenTint) {
        // Set to 12.sp, whereas the single-character dollar badges keep the default text size.
        Text("QR", color = Of.GreenInk, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * An explicit colour and weight override whatever content colour the enclosing slot provides.
 */
internal val slipRetryText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lao_slip_retry), color = Of.PrimaryDark, fontWeight = FontWeight.ExtraBold)
}

internal val whiteCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, stringResource(R.string.lao_close), tint = Color.White)
}

internal val paymentReceivedText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lao_payment_received))
}

/**
 * The only RowScope label here with an explicit font size, fixed at 15.sp.
 */
internal val printReceiptText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.lao_print_receipt),
        color = Of.PrimaryDark,
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

internal val notificationsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.NotificationsActive, null, tint = Color.White)
}

internal val tintTwoWheelerBadge: @Composable () -> Unit = {
    Disc(Lao.Tint) { Icon(Icons.Filled.TwoWheeler, null, tint = Of.PrimaryDark) }
}

internal val dollarTextBadge: @Composable () -> Unit = {
    Disc(Of.Amber, 36.dp) { Text("$", color = Color.White, fontWeight = FontWeight.ExtraBold) }
}

internal val resumeText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lao_resume))
}

internal val openBackOfficeText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lao_open_back_office))
}

internal val todaysOrdersText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lao_todays_orders))
}

internal val qrScanTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.lao_qr_scan_title))
}

/**
 * Draws nothing, for slots that require a composable but should stay empty.
 */
internal val emptyPlaceholder: @Composable () -> Unit = {}

internal val closeTextButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lao_close))
}

/**
 * Only the weight is set, so the colour still comes from the enclosing slot.
 */
internal val addQrText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.lao_add_qr), fontWeight = FontWeight.ExtraBold)
}
