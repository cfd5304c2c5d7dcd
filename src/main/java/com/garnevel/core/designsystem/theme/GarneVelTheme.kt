package com.garnevel.core.designsystem.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * One brand palette: the solid [primary], its [primaryDark] shade, the page [background], the
 * soft [container] fill and the [accent] used for secondary actions.
 */
private data class BrandPalette(
    val primary: Color,
    val primaryDark: Color,
    val background: Color,
    val container: Color,
    val accent: Color,
)

/** The palette of each brand, from the families in Color.kt. */
private fun RxBrand.palette(): BrandPalette = when (this) {
    RxBrand.Retail -> BrandPalette(forestGreen, forestGreenDark, mint, mintContainer, amber)
    RxBrand.StockTake -> BrandPalette(teal, tealDark, auditMint, auditMintContainer, scannerBlue)
    RxBrand.StockAudit -> BrandPalette(indigo, indigoDark, slateCanvas, indigoContainer, steelBlue)
    RxBrand.Coffee -> BrandPalette(espressoBrown, espressoDark, latteCream, mochaContainer, caramel)
    RxBrand.NasiCampur, RxBrand.Stall ->
        BrandPalette(turmericOrange, turmericDark, riceCream, curryContainer, chiliRed)
    RxBrand.FnbFull, RxBrand.Waiter ->
        BrandPalette(wineRed, wineDark, linenCream, blushContainer, brassGold)
}

/**
 * Themes Material 3 for one GarneVel [brand]: the brand's palette over the shared neutrals, with
 * [rxTypography].
 */
@Composable
fun GarneVelTheme(brand: RxBrand = RxBrand.Retail, content: @Composable () -> Unit) {
    val p = brand.palette()
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = p.primary, onPrimary = cardWhite,
            primaryContainer = p.container, onPrimaryContainer = p.primaryDark,
            secondary = p.accent, onSecondary = cardWhite,
            secondaryContainer = p.container, onSecondaryContainer = inkBlack,
            background = p.background, onBackground = inkBlack,
            surface = cardWhite, onSurface = inkBlack,
            surfaceVariant = p.background, onSurfaceVariant = slateGrey,
            error = errorRed, onError = cardWhite,
            outline = tileHairline,
        ),
        typography = rxTypography,
        content = content,
    )
}
