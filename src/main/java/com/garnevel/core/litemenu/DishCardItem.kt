/*
 * Renders one product as a DishCard, working out its status flags and edit callback first. A null
 * flags object turns online, restricted and price-check off and leaves leftToday null.
 */
package com.garnevel.core.litemenu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.garnevel.core.litehost.LocalLiteSaleOnline
import com.garnevel.core.model.Product

import java.util.UUID

@Composable
internal fun DishCardItem(
    product: Product,
    connection: LiteMenuConnection?,
    flags: OnlineFlags?,
    onEdit: (UUID) -> Unit,
) {
    val isOnline = flags?.online == true
    val isRestricted = flags?.restricted == true
    val needsPriceCheck = flags?.needsPriceCheck == true
    // Looked up by the product id's string form; false when no sale source is provided or it
    // returns null.
    val soldOut = LocalLiteSaleOnline.current?.isSoldOut(product.productId.toString()) ?: false
    val leftToday = flags?.leftToday
    // Remembered per onEdit/product pair so the card gets a stable click callback.
    val onEditClick = remember(onEdit, product) { { onEdit(product.productId) } }
    DishCard(
        product,
        connection,
        isOnline,
        isRestricted,
        needsPriceCheck,
        soldOut,
        leftToday,
        onEditClick,
    )
}
