@file:JvmName("KhaiDTypeKt")

package com.garnevel.core.designsystem.type

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable

/**
 * Rebind a subtree to KhaiD's bundled type (see [KhaiDType]).
 *
 * Every text style is derived from the host theme's own ramp (sizes, weights, spacing) and only
 * the family is swapped. The host `ColorScheme`/`Shapes` are passed through unchanged.
 */
@Composable
fun KhaiDTypeScope(content: @Composable () -> Unit) {
    // The current colour scheme and shapes are passed back in, so only typography changes inside
    // the scope.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme,
        shapes = MaterialTheme.shapes,
        typography = KhaiDType.typography(MaterialTheme.typography),
    ) {
        // Text that reads LocalTextStyle directly, rather than a typography slot, also gets the
        // KhaiD family.
        ProvideTextStyle(
            LocalTextStyle.current.copy(fontFamily = KhaiDType.fontFamily),
            content,
        )
    }
}
