package com.garnevel.shelf.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.garnevel.core.designsystem.icons.KhaiDIcons
import com.garnevel.shelf.R

/** Stable composable lambdas used by the inspect screens. */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$InspectScreensKt` {
    /**
     * Held once in this object so every recomposition gets the same instance. The RowScope receiver lets it fill
     * row-content slots; a plain composable lambda, as a runtime ComposableLambda reads as a
     * Function2 and fails a cast to Function3.
     */
    internal val allOkText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.shelf_inspect_all_ok),
            color = ShelfColors.Deep,
            fontWeight = FontWeight.ExtraBold,
        )
    }

    internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1605094509,
        tracked = false,
        block = @Composable {
            // The label comes from a string resource, so it follows the device locale.
            Icon(
                KhaiDIcons.back,
                contentDescription = stringResource(R.string.shelf_back),
                tint = ShelfColors.Deep,
            )
        },
    ) as Function2<Composer, Int, Unit>
}
