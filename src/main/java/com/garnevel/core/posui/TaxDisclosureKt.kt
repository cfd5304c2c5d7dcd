@file:JvmName("TaxDisclosureKt")

package com.garnevel.core.posui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.designsystem.components.LocalTaxLabel
import com.garnevel.core.model.TaxScheme
import java.math.BigDecimal

/**
 * The displayed name for [scheme]. Null or any other scheme falls back to
 * the configured [LocalTaxLabel].
 */
@Composable
fun taxSchemeName(scheme: TaxScheme?): String = when (scheme) {
    TaxScheme.MalaysianSst -> stringResource(R.string.tax_name_sst)
    TaxScheme.MalaysianServiceTax -> stringResource(R.string.tax_name_service_tax)
    TaxScheme.ThaiVat -> stringResource(R.string.tax_name_vat)
    else -> LocalTaxLabel.current
}

/**
 * The tax sentence for a transaction, or null when there is nothing to
 * show: the tax added on top, the tax included in the prices, or both
 * combined when a cart mixes the two kinds of line. [money] formats an
 * amount for display.
 */
@Composable
fun TaxDisclosure.line(money: @Composable (BigDecimal) -> String): String? {
    // Null tells callers to omit the tax line entirely.
    if (!hasTax) return null
    // One name serves both parts; a mixed-scheme cart gets the LocalTaxLabel fallback.
    val name = taxSchemeName(scheme)
    // Each part appears only when its own amount is positive, so a cart with only included tax
    // yields just the included sentence.
    val added = if (this.added.signum() > 0) {
        stringResource(R.string.tax_disclosure_added, name, money(this.added))
    } else null
    val incl = if (included.signum() > 0) {
        stringResource(R.string.tax_disclosure_included, name, money(included))
    } else null
    return when {
        // When both parts exist they are wrapped in one combined sentence rather than shown
        // separately.
        added != null && incl != null -> stringResource(R.string.tax_disclosure_both, added, incl)
        else -> added ?: incl
    }
}
