package com.garnevel.mixedrice.lite.ui.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.posui.counter.SwipeToRemoveRow
import java.math.BigDecimal

/**
 * Content for one cart line in a lazy list: a swipe-to-remove row for the line, then a removable
 * row for each add-on with a non-zero unit price.
 */
class CartSheetItemContent(
    private val items: List<CartLine>,
    private val state: PosUiState,
    private val onRemoveLine: (CartLine) -> Unit,
    private val swipeRevisionState: MutableState<Int>,
    private val addOnUndoState: MutableState<Pair<Int, CartAddOnLine>?>,
    private val undoEntryState: MutableState<CartUndoEntry?>,
    private val onCount: (BigDecimal) -> Unit,
    private val onRemoveAddOn: (CartLine, Int) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty: Int = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // If the caller left the scope bits unset (0), ask the composer and record 4 for changed
        // or 2 for unchanged.
        if ((changed.and(6)) == 0) {
            dirty = dirty.or(
                if (composer.changed(scope)) 4 else 2
            )
        }
        // The same for index in the next bit pair: 32 for changed, 16 for unchanged.
        if ((changed.and(48)) == 0) {
            dirty = dirty.or(
                if (composer.changed(index)) 32 else 16
            )
        }
        // The body is skipped only when scope and index are both unchanged (2 and 16) and changed
        // also carries 128. Otherwise it runs.
        if (composer.shouldExecute(dirty.and(147) != 146, dirty.and(1))) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index must be within items or this throws.
            val line: CartLine = items[index]
            composer.startReplaceGroup(-1578643892)
            sourceInformation(composer, "CN(line)*664@34811L445,674@35276L1123,662@34716L1683:PosScreen.kt#m1yup9")
            // Reading the revision here recomposes this item whenever swipeRevisionState changes.
            // The value is handed to the line's row.
            val revision: Int = swipeRevisionState.value
            sourceInformationMarkerStart(composer, -466565093, "CC(remember):PosScreen.kt#9igjgp")
            // Only a change to state, line or onRemoveLine rebuilds the remove callback. The two
            // undo states are kept as they were when it was built.
            val invalid: Boolean = composer.changedInstance(state) or composer.changedInstance(line) or composer.changed(onRemoveLine)
            var remembered: Any? = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val removeLine: () -> Unit = CartSheetRemoveLine(state, onRemoveLine, line, addOnUndoState, undoEntryState)
                composer.updateRememberedValue(removeLine)
                remembered = removeLine
            }
            @Suppress("UNCHECKED_CAST")
            val deleteAction: Function0<Unit> = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            SwipeToRemoveRow(
                deleteAction,
                null,
                revision,
                rememberComposableLambda(-246434739, true, CartSheetRowLine(line, onCount), composer, 54),
                composer, 3072, 2
            )
            composer.startReplaceGroup(-466511898)
            sourceInformation(composer, "")
            // addOnIndex counts every add-on, including skipped zero-price ones, so the index
            // given to the remove callback matches the full addOnItems list.
            line.addOnItems.forEachIndexed { addOnIndex: Int, addOn: AddOnItem ->
                // Only add-ons with a non-zero unit price get a removable row.
                if (addOn.unitPrice.signum() != 0) {
                    composer.startReplaceGroup(934918200)
                    sourceInformation(composer, "")
                    // Keyed by line id, add-on and index, so a row's remembered state stays with
                    // its add-on when earlier rows are removed.
                    composer.startMovableGroup(-1631238225, composer.joinKey(composer.joinKey(line.lineId, addOn), addOnIndex))
                    sourceInformation(composer, "693@36734L417,700@37179L981,691@36631L1529")
                    val addOnRevision: Int = swipeRevisionState.value
                    sourceInformationMarkerStart(composer, -1631233397, "CC(remember):PosScreen.kt#9igjgp")
                    // Only a change to line, index, add-on or onRemoveAddOn rebuilds this
                    // callback.
                    val addOnInvalid: Boolean = composer.changedInstance(line) or composer.changed(addOnIndex) or composer.changedInstance(addOn) or composer.changed(onRemoveAddOn)
                    var addOnRemembered: Any? = composer.rememberedValue()
                    if (addOnInvalid || addOnRemembered === Composer.Empty) {
                        val removeAddOn: () -> Unit = CartSheetRemoveAddOn(line, addOnIndex, addOn, onRemoveAddOn, undoEntryState, addOnUndoState)
                        composer.updateRememberedValue(removeAddOn)
                        addOnRemembered = removeAddOn
                    }
                    @Suppress("UNCHECKED_CAST")
                    val addOnDeleteAction: Function0<Unit> = addOnRemembered as Function0<Unit>
                    sourceInformationMarkerEnd(composer)
                    SwipeToRemoveRow(
                        addOnDeleteAction,
                        null,
                        addOnRevision,
                        rememberComposableLambda(2013263239, true, CartSheetAddOnRow(line, addOnIndex, addOn), composer, 54),
                        composer, 3072, 2
                    )
                    composer.endMovableGroup()
                    composer.endReplaceGroup()
                } else {
                    // An empty group for zero-price add-ons keeps both branches emitting a group.
                    composer.startReplaceGroup(972795736)
                    composer.endReplaceGroup()
                }
            }
            // Closes the add-on group opened before the loop. The next call closes the line's
            // group.
            composer.endReplaceGroup()
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previous output is kept.
            composer.skipToGroupEnd()
        }
    }
}
