package com.garnevel.core.litehost

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.liteonline.HttpOnlineShopClient
import com.garnevel.core.liteonline.MenuFilter
import com.garnevel.core.liteonline.SoldOutSheet
import com.garnevel.core.liteui.LocalTileLongClick
import com.garnevel.core.provisioning.DeviceCredentials
import java.math.BigDecimal
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val LocalLiteSaleOnline = staticCompositionLocalOf<LiteSaleOnline?> { null }

/** Provides the online client built from the device credentials; null when no base URL is known.
 * Seeds the sold-out map and the "taking orders" switch once. */
@Composable
fun ProvideLiteOnlineClient(
    credentials: () -> DeviceCredentials?,
    content: @Composable () -> Unit,
) {
    // Read once at first composition: later credential changes do not rebuild the client, but the
    // token lambda below re-reads the credentials on every call.
    val baseUrl = remember { credentials()?.baseUrl }
    val online = remember {
        // Missing credentials at request time send an empty token.
        baseUrl?.let { LiteSaleOnline(HttpOnlineShopClient(it, { credentials()?.token ?: "" })) }
    }
    if (online != null) {
        LaunchedEffect(online) {
            // Failures leave the map and the switch untouched.
            val page = withContext(Dispatchers.IO) {
                // runCatching turns any failure into null, so a failed fetch leaves the map as it
                // was.
                runCatching { online.client.menu(filter = MenuFilter.SoldOut) }.getOrNull()
            }
            // Keys are stored lowercased with Locale.ROOT so the result does not depend on the
            // device locale; the sheet's onDone writes keys the same way.
            page?.items?.forEach { item ->
                online.soldOut[item.productId.lowercase(Locale.ROOT)] = item.soldOutToday
            }
            val shop = withContext(Dispatchers.IO) {
                runCatching { online.client.shop() }.getOrNull()
            }
            if (shop != null) online.takingOrders = shop.takingOrders
        }
    }
    CompositionLocalProvider(LocalLiteSaleOnline provides online, content)
}

/** Provides the online client for [baseUrl]; null when [baseUrl] is null. Seeds the sold-out map once. */
@Composable
fun ProvideLiteOnlineClient(
    baseUrl: String?,
    token: () -> String,
    content: @Composable () -> Unit,
) {
    // Keyed on baseUrl: a new URL builds a new client, and because the effect below is keyed on
    // it, the sold-out map is seeded again.
    val online = remember(baseUrl) {
        baseUrl?.let { LiteSaleOnline(HttpOnlineShopClient(it, token)) }
    }
    if (online != null) {
        LaunchedEffect(online) {
            val page = withContext(Dispatchers.IO) {
                runCatching { online.client.menu(filter = MenuFilter.SoldOut) }.getOrNull()
            }
            page?.items?.forEach { item ->
                online.soldOut[item.productId.lowercase(Locale.ROOT)] = item.soldOutToday
            }
        }
    }
    CompositionLocalProvider(LocalLiteSaleOnline provides online, content)
}

/** Long-press on a tile opens the sold-out sheet for [productId].
 *
 * Sold-out products stay visible, dimmed and tagged. Without an online client only the
 * content (and the price-needed badge) is shown. */
@Composable
fun SoldOutLongPress(
    productId: String,
    name: String,
    price: BigDecimal?,
    currency: String,
    /** Shows the price-needed badge at the bottom start. */
    priceNeeded: Boolean = false,
    /** Text of the sold-out tag; null = the default label. */
    soldOutLabel: String? = null,
    /** Whether a sold-out product gets the tag. */
    showSoldOutBadge: Boolean = true,
    content: @Composable () -> Unit,
) {
    val online = LocalLiteSaleOnline.current
    // Without a client no long-click handler is provided, so the tile keeps whatever long-press
    // behaviour it has outside.
    if (online == null) {
        Box {
            content()
            if (priceNeeded) PriceNeededBadge(Modifier.align(Alignment.BottomStart))
        }
        return
    }
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    var open by remember { mutableStateOf(false) }
    val soldOut = online.isSoldOut(productId)
    Box {
        CompositionLocalProvider(
            LocalTileLongClick provides {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                open = true
            },
        ) {
            // Only the content is dimmed; both badges sit outside this Box and stay fully opaque.
            Box(if (soldOut) Modifier.alpha(0.45f) else Modifier) { content() }
        }
        if (priceNeeded) PriceNeededBadge(Modifier.align(Alignment.BottomStart))
        if (soldOut && showSoldOutBadge) Text(
            soldOutLabel ?: stringResource(com.garnevel.core.liteonline.R.string.lon_sold_out_tag),
            Modifier.align(Alignment.BottomEnd).padding(end = 6.dp, bottom = 6.dp)
                .background(Color(0xFFD1361F), RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }
    if (open) {
        // soldOutToday is the value at this composition; onChanged re-reads the state before
        // overwriting it, so the toast reflects the latest state.
        SoldOutSheet(
            client = online.client,
            productId = productId,
            name = name,
            price = price ?: BigDecimal.ZERO,
            currency = currency,
            onDismiss = { open = false },
            soldOutToday = soldOut,
            onChanged = { item ->
                val wasOut = online.isSoldOut(productId)
                online.soldOut[productId.lowercase(Locale.ROOT)] = item.soldOutToday
                // Only a real change gets a toast.
                if (wasOut != item.soldOutToday) {
                    val message = if (item.soldOutToday) R.string.litehost_sold_out_done else R.string.litehost_back_on_sale_done
                    Toast.makeText(context, context.getString(message, name), Toast.LENGTH_SHORT).show()
                }
            },
        )
    }
}

@Composable
private fun PriceNeededBadge(modifier: Modifier) {
    // The padding before background leaves a margin from the tile edge; the padding after it sits
    // inside the coloured pill.
    Text(
        stringResource(R.string.litehost_price_needed),
        modifier.padding(start = 8.dp, bottom = 6.dp)
            .background(Color(0xFFFFF1D6), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFF7A4B00), fontSize = 11.sp, fontWeight = FontWeight.Bold,
    )
}
