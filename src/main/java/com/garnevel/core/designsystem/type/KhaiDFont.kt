package com.garnevel.core.designsystem.type

import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

/**
 * One weight of the KhaiD font family. The typeface itself is loaded blocking by
 * [KhaiDTypefaceLoader].
 */
internal class KhaiDFont(override val weight: FontWeight) : AndroidFont(
    loadingStrategy = FontLoadingStrategy.Blocking,
    typefaceLoader = KhaiDTypefaceLoader,
    variationSettings = FontVariation.Settings(),
) {
    // Only the upright style is provided.
    override val style: FontStyle = FontStyle.Normal

    /**
     * This shows the numeric weight, e.g. "KhaiDFont(600)" for SemiBold, so the family's three
     * entries can be told apart.
     */
    override fun toString(): String = "KhaiDFont(${weight.weight})"
}
