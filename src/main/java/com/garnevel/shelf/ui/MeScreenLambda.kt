/*
 * Bundles the Me screen's dependencies, callbacks and texts so that one composable call can render
 * MeScreenContent with all of them.
 */
package com.garnevel.shelf.ui

import androidx.compose.runtime.Composable
import com.garnevel.core.i18n.LanguageController

/**
 * Every property is a val fixed at construction, so changed state or texts need a new instance.
 */
class MeScreenLambda(
    val languageController: LanguageController,
    val viewModel: ShelfViewModel,
    val onOpenSettings: () -> Unit,
    val onLock: () -> Unit,
    val onSignOut: () -> Unit,
    val title: String,
    val state: ShelfUiState,
    val subtitle: String,
    val footer: String
) {
    /**
     * Passes every captured value to [MeScreenContent] in this fixed order.
     */
    @Composable
    operator fun invoke() = MeScreenContent(languageController, viewModel, onOpenSettings, onLock, onSignOut, title, state, subtitle, footer)
}
