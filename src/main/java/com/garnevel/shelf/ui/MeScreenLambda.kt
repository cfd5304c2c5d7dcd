package com.garnevel.shelf.ui

import androidx.compose.runtime.Composer
import com.garnevel.core.i18n.LanguageController

class MeScreenLambda(
    val languageController: LanguageController,
    val viewModel: ShelfViewModel,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val title: String,
    val state: ShelfUiState,
    val subtitle: String,
    val footer: String
) : Function2<Composer, Int, Any?> {
    /**
     * Passes the composer, its Int argument and every captured value to `MeScreen$lambda$0` in
     * this fixed order.
     */
    override fun invoke(p1: Composer, p2: Int) = `MeScreen$lambda$0`(languageController, viewModel, onAction1, onAction2, onAction3, title, state, subtitle, footer, p1, p2)
}
