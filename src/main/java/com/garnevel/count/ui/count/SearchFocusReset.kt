/*
 * When disposed, reports that search focus is lost by calling the callback with false.
 */
package com.garnevel.count.ui.count

import androidx.compose.runtime.DisposableEffectResult

internal class SearchFocusReset(private val onSearchFocusChange: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() = onSearchFocusChange(false)
}
