package com.garnevel.core.model

import java.util.UUID

/**
 * The name to show for this product's default supplier when that supplier is inactive, or null
 * when it is not. A blank name falls back to the product's own supplier name.
 */
fun Product.inactivePassThroughAccount(inactive: Map<UUID, String>): String? {
    if (inactive.isEmpty()) return null
    val supplierId = defaultSupplierId ?: return null
    // Suppliers not in the map give null. A listed supplier with a blank name falls back to the
    // product's supplier name, or "" when that is null, so listed suppliers never give null.
    return inactive[supplierId]?.ifBlank { defaultSupplierName ?: "" }
}

/** The first account that still lacks a declared balance or a required photo, or null when none does. */
fun passThroughClosingBlocker(
    accounts: List<PassThroughClosingAccount>,
    declarations: Map<UUID, PassThroughDeclaration>,
): PassThroughClosingBlocker? {
    // Accounts are checked in list order, and only the first failing one is reported, with both
    // flags set independently.
    for (account in accounts) {
        val declaration = declarations[account.supplierId]
        // A missing declaration counts as a missing balance.
        val missingBalance = declaration?.balance == null
        // Optional and NotNeeded photos never block.
        val missingPhoto = account.photo == PassThroughPhotoRequirement.Required &&
            declaration?.photoPaths.isNullOrEmpty()
        if (missingBalance || missingPhoto) {
            return PassThroughClosingBlocker(account, missingBalance, missingPhoto)
        }
    }
    return null
}
