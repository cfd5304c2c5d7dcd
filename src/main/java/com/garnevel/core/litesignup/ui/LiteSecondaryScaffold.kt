/*
 * Composable shell that applies the given palette through LiteTheme and puts the content inside
 * LiteScaffold.
 */
package com.garnevel.core.litesignup.ui

import androidx.compose.runtime.Composable

import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.LiteScaffold
import com.garnevel.core.liteui.LiteTheme

/**
 * auth 子页外壳：[LiteTheme] + [LiteScaffold]。
 */
@Composable
fun LiteSecondaryScaffold(palette: LitePalette, content: @Composable () -> Unit) {
    // The theme is outermost, so the scaffold and the content both compose inside it.
    LiteTheme(palette = palette) {
        LiteScaffold { content() }
    }
}
