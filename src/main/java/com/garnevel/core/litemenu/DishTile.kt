package com.garnevel.core.litemenu

import androidx.compose.runtime.Composable
import com.garnevel.core.model.Product

/** One dish of the menu grid with its online flags, which are null until they have loaded. */
@Composable
internal fun DishTile(
    product: Product,
    connection: LiteMenuConnection?,
    flags: OnlineFlags?,
    onEdit: (Product) -> Unit,
) {
    DishCardItem(product, connection, flags) { onEdit(product) }
}
