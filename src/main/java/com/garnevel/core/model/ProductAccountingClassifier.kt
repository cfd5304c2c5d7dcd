/*
 * Decides the accounting class of a product or line item and returns a snapshot with the class,
 * any pass-through kind and whether the result was inferred. Both paths rely on a matcher that
 * compares a trimmed, upper-cased code or name against two fixed sets, checking bill payment
 * before mobile top-up. A stored class wins and is not marked inferred, with one exception. A
 * merchandise line on a non-goods product becomes inferred pass-through when a known code matches.
 * Without a stored class, a known code decides first and the product type decides last.
 */
package com.garnevel.core.model

/**
 * Resolves the accounting class of a product or line item.
 *
 * Exact known bill-payment/top-up codes are treated as pass-through even when no
 * accounting class is stored; such snapshots are marked inferred.
 */
object ProductAccountingClassifier {
    /**
     * Both non-goods types map to pass-through and services to service revenue. Every other type
     * maps to merchandise.
     */
    fun recommendedFor(type: ProductType): ProductAccountingClass = when (type) {
        ProductType.NonGoods, ProductType.OpenNonGoods -> ProductAccountingClass.PassThrough
        ProductType.Services -> ProductAccountingClass.ServiceRevenue
        else -> ProductAccountingClass.Merchandise
    }

    fun resolve(product: Product): ProductAccountingSnapshot =
        resolve(product.accountingClass, product.passThroughKind, product.type, product.code, product.name)

    /**
     * The line's stored class takes priority, then the product. Only when neither is present do
     * the line's own code and description decide.
     */
    fun resolve(lineItem: LineItem, product: Product? = null): ProductAccountingSnapshot {
        lineItem.accountingClass?.let { explicit ->
            var lineKind = if (explicit == ProductAccountingClass.PassThrough) {
                // An explicit pass-through line with no stored or known kind keeps a null kind,
                // unlike the product path, which falls back to Other.
                lineItem.passThroughKind
                    ?: knownPassThroughKind(lineItem.code, lineItem.description)
            } else {
                null
            }
            var lineSnapshot = ProductAccountingSnapshot(explicit, lineKind, isInferred = false)
            // A merchandise line whose product is non-goods is upgraded to pass-through
            // when its code or name is a known one. Other explicit line classes are kept.
            if (explicit == ProductAccountingClass.Merchandise &&
                product != null &&
                (product.type == ProductType.NonGoods || product.type == ProductType.OpenNonGoods)
            ) {
                // The line's code and description are tried before the product's code and name.
                val inferredKind = knownPassThroughKind(lineItem.code, lineItem.description)
                    ?: knownPassThroughKind(product.code, product.name)
                if (inferredKind != null) {
                    lineSnapshot = ProductAccountingSnapshot(
                        ProductAccountingClass.PassThrough,
                        inferredKind,
                        isInferred = true,
                    )
                }
            }
            return lineSnapshot
        }
        product?.let { return resolve(it) }

        // With no stored class and no product, a known code yields inferred pass-through. Anything
        // unmatched falls back to inferred merchandise.
        val inferredKind = knownPassThroughKind(lineItem.code, lineItem.description)
        return if (inferredKind != null) {
            ProductAccountingSnapshot(ProductAccountingClass.PassThrough, inferredKind, isInferred = true)
        } else {
            ProductAccountingSnapshot(ProductAccountingClass.Merchandise, isInferred = true)
        }
    }

    private fun resolve(
        explicitClass: ProductAccountingClass?,
        explicitKind: PassThroughKind?,
        type: ProductType,
        code: String?,
        name: String?,
    ): ProductAccountingSnapshot {
        explicitClass?.let {
            return ProductAccountingSnapshot(
                accountingClass = it,
                passThroughKind = if (it == ProductAccountingClass.PassThrough) {
                    // The stored kind comes first, then a known code, then Other, so a
                    // pass-through result from this branch never has a null kind.
                    explicitKind ?: knownPassThroughKind(code, name) ?: PassThroughKind.Other
                } else {
                    null
                },
                isInferred = false,
            )
        }

        // A known code beats the type recommendation, so a Merchandise-type product whose code
        // matches still becomes pass-through.
        knownPassThroughKind(code, name)?.let {
            return ProductAccountingSnapshot(ProductAccountingClass.PassThrough, it, isInferred = true)
        }

        val recommended = recommendedFor(type)
        return ProductAccountingSnapshot(
            accountingClass = recommended,
            passThroughKind = if (recommended == ProductAccountingClass.PassThrough) {
                // A kind stored without a class still applies when the type recommends
                // pass-through.
                explicitKind ?: PassThroughKind.Other
            } else {
                null
            },
            isInferred = true,
        )
    }

    private fun knownPassThroughKind(code: String?, name: String?): PassThroughKind? {
        val normalizedCode = code.normalized()
        val normalizedName = name.normalized()
        return when {
            // A match in either the code or the name counts. When both sets could match, bill
            // payment wins because it is checked first.
            normalizedCode in BILL_PAYMENT_CODES || normalizedName in BILL_PAYMENT_CODES ->
                PassThroughKind.BillPayment
            normalizedCode in MOBILE_TOP_UP_CODES || normalizedName in MOBILE_TOP_UP_CODES ->
                PassThroughKind.MobileTopUp
            else -> null
        }
    }

    /**
     * Null is read as empty, and outer spaces and letter case are ignored.
     */
    private fun String?.normalized(): String = orEmpty().trim().uppercase()

    private val BILL_PAYMENT_CODES = setOf("TNG")

    /**
     * Spelling variants are listed one by one because inner spaces and hyphens are not normalized.
     */
    private val MOBILE_TOP_UP_CODES = setOf(
        "CELCOM",
        "HOTLINK",
        "U-MOBILE",
        "UMOBILE",
        "U MOBILE",
        "ONEXOX",
        "ONE XOX",
    )
}
