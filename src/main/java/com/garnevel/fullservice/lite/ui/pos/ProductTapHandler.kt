/*
 * Decides what a product tile tap does: it opens options, starts open-amount entry, or adds to the
 * cart, possibly through the price gate.
 */
package com.garnevel.fullservice.lite.ui.pos

/** 商品タイルのタップ処理。 */
internal class ProductTapHandler(
    private val product: com.garnevel.core.model.Product,
    private val onOpenOptions: (java.util.UUID) -> kotlin.Unit,
    private val priceGate: com.garnevel.core.litehost.LitePriceGate?,
    private val vm: com.garnevel.fullservice.lite.ui.pos.PosViewModel,
    private val openAmountProduct: androidx.compose.runtime.MutableState<com.garnevel.core.model.Product?>,
    private val openAmountText: androidx.compose.runtime.MutableState<kotlin.String>,
) : () -> Unit {
    override fun invoke() {
        // The order matters: a product with options opens them even if its type is also
        // OpenNonGoods.
        when {
            product.hasOptions -> onOpenOptions(product.productId)
            product.type == com.garnevel.core.model.ProductType.OpenNonGoods -> {
                openAmountProduct.value = product
                // Clears any text left over from an earlier amount entry.
                openAmountText.value = ""
            }
            // priceGate が null、または onTap が処理しなかった場合はそのまま add。
            else -> if (priceGate == null || !priceGate.onTap(product, com.garnevel.fullservice.lite.ui.pos.AddProductToCart(vm))) {
                vm.addToCart(product)
            }
        }
    }
}
