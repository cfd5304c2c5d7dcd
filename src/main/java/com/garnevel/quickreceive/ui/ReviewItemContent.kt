/*
 * Renders one review row in a lazy list. It takes the line at index and gives SlipLineCard
 * callbacks that fill in its lineId.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.UUID

@Composable
@Suppress("LongParameterList")
internal fun LazyItemScope.ReviewItemContent(
    items: List<QuickReceiveLineUi>,
    onMatchLine: (UUID) -> Unit,
    onConfirmLine: (UUID) -> Unit,
    onLineIn: (UUID, Int) -> Unit,
    onLineBack: (UUID, Int) -> Unit,
    onRemove: (UUID) -> Unit,
    index: Int,
) {
    val ui = items[index]
    // The literal false is the card's second argument. The in and back lambdas pass the card's
    // score on along with the id.
    SlipLineCard(
        ui,
        false,
        { onMatchLine(ui.lineId) },
        { onConfirmLine(ui.lineId) },
        { score -> onLineIn(ui.lineId, score) },
        { score -> onLineBack(ui.lineId, score) },
        { onRemove(ui.lineId) },
    )
}
