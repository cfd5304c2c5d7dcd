package com.garnevel.core.liteui

import androidx.compose.runtime.Composable
import com.garnevel.core.posui.shareshop.ShareShopScreen
import com.garnevel.core.posui.shareshop.ShareShopSource
import com.garnevel.core.posui.shareshop.ShareShopStickerPrinter

/**
 * Thin wrapper over the shared [ShareShopScreen].
 */
@Composable
fun LiteShareShop(source: ShareShopSource, onDone: () -> Unit, onTurnOnAppOrders: () -> Unit, printer: ShareShopStickerPrinter? = null) =
    ShareShopScreen(source = source, onDone = onDone, onTurnOnAppOrders = onTurnOnAppOrders, printer = printer)
