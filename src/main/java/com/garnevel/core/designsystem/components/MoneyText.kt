package com.garnevel.core.designsystem.components

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import com.garnevel.core.designsystem.theme.forestGreen
import java.math.BigDecimal

/**
 * The ambient money color, `forestGreen` by default. A composition-local so it can be swapped by
 * providing a new value without touching the [MoneyText] call sites.
 */
val LocalMoneyColor: ProvidableCompositionLocal<Color> = staticCompositionLocalOf<Color> { forestGreen }

/**
 * The ambient money font override (null = inherit the style's font family).
 */
val LocalMoneyFontFamily: ProvidableCompositionLocal<FontFamily?> = staticCompositionLocalOf<FontFamily?> { null }

/**
 * Renders a monetary amount on a single line, prefixed with the ambient currency symbol, formatted
 * with the ambient number of decimal places and drawn in the money color.
 */
@Composable
fun MoneyText(
    amount: BigDecimal,
    modifier: Modifier = Modifier,
    currencySymbol: String = LocalCurrencySymbol.current,
    color: Color = LocalMoneyColor.current,
    style: TextStyle = LocalTextStyle.current,
) {
    // The ambient decimal places act only as a minimum. With 2, an amount of 12 shows as "12.00".
    // With 0 it stays "12", while 12.5 still shows "12.50". The symbol is joined to the digits
    // with no space.
    val text = currencySymbol + NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)
    Text(
        text = text,
        modifier = modifier,
        color = color,
        maxLines = 1,
        // Use the ambient money font when one is provided, and always use tabular (monospaced)
        // digits so a stacked column of prices keeps its decimal points aligned.
        style = style.copy(
            fontFamily = LocalMoneyFontFamily.current ?: style.fontFamily,
            fontFeatureSettings = "tnum",
        ),
    )
}
