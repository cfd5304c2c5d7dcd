/*
 * Picks one of two keypad composables from a composition-local theme flag and forwards identical
 * arguments, so callers keep one signature across themes.
 */
package com.garnevel.core.fnbui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.MoneyKeypad
import com.garnevel.core.liteui.LitePinPad
import com.garnevel.core.liteui.LocalLiteThemeActive

/**
 * Money keypad that renders [LitePinPad] when the Lite theme is active and
 * [MoneyKeypad] otherwise.
 */
@Composable
fun FnbMoneyKeypad(
    onKey: (String) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    onClear: (() -> Unit)? = null,
    showPlus: Boolean = false,
    allowDecimal: Boolean = true,
    minimumKeyHeight: Dp = 36.dp,
) {
    // Reading .current subscribes this composable to the flag, so the keypad switches when a
    // provider above changes it.
    if (LocalLiteThemeActive.current) {
        // Arguments are passed by position, so both keypads must keep this parameter order.
        LitePinPad(onKey, onDelete, modifier, onClear, showPlus, allowDecimal, minimumKeyHeight)
    } else {
        MoneyKeypad(onKey, onDelete, modifier, onClear, showPlus, allowDecimal, minimumKeyHeight)
    }
}
