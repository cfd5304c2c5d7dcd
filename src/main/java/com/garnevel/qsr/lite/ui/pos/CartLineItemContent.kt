package com.garnevel.qsr.lite.ui.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.posui.counter.SwipeToRemoveRow

// Lazy list item for one cart line: the line's swipe row, then one swipe row per priced add-on.
internal class CartLineItemContent(
    private val items: List<CartLine>,
    private val state: PosUiState,
    private val onRemoveLine: (CartLine) -> Unit,
    private val swipeRevision: MutableState<Int>,
    private val addOnUndo: MutableState<Pair<CartLine, AddOnItem>?>,
    private val undoEntry: MutableState<UndoEntry?>,
    private val onCount: (CartLine) -> Unit,
    private val onRemoveAddOn: (CartLine, AddOnItem) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /**
   * Called by the lazy list once per cart line. The bits in changed tell whether the caller
   * already knows if scope and lineIndex changed.
   */
  override fun invoke(scope: LazyItemScope, lineIndex: Int, composer: Composer, changed: Int) {
    var dirty = changed
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    // When the caller has no answer for scope, the composer compares it: 0b0100 means changed and
    // 0b0010 means the same.
    if (dirty and 0b0110 == 0) {
        dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
    }
    if (dirty and 0b00110000 == 0) {
        dirty = dirty or if (composer.changed(lineIndex)) 0b00100000 else 0b00010000
    }
    // The body is skipped only when both scope and index are known to be unchanged and the
    // composer allows skipping. In every other case it runs.
    if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
        if (isTraceInProgress()) {
            traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        // lineIndex must be a valid position in items, or this throws.
        val line = items[lineIndex]
        composer.startReplaceGroup(857222044)
        sourceInformation(composer, "CN(line)*684@36714L445,694@37179L1123,682@36619L1683:PosScreen.kt#xvrv5d")
        // Reading swipeRevision here makes the row recompose when the revision is bumped.
        // SwipeToRemoveRow then gets the new value.
        val revision = swipeRevision.value
        sourceInformationMarkerStart(composer, -942178101, "CC(remember):PosScreen.kt#9igjgp")
        // The line handler is rebuilt only when state, line or onRemoveLine change. Otherwise the
        // remembered instance is reused.
        val lineInvalid = composer.changedInstance(state) or composer.changedInstance(line) or composer.changed(onRemoveLine)
        var onRemove = composer.rememberedValue()
        if (lineInvalid || onRemove == Composer.Empty) {
            onRemove = CartLineRemoveHandler(state, onRemoveLine, line, addOnUndo, undoEntry)
            composer.updateRememberedValue(onRemove)
        }
        @Suppress("UNCHECKED_CAST")
        val removeLine = onRemove as () -> Unit
        sourceInformationMarkerEnd(composer)
        SwipeToRemoveRow(removeLine, null, revision, rememberComposableLambda(-1283282563, true, CartLineCountContent(line, onCount), composer, 54), composer, 3072, 2)
        composer.startReplaceGroup(-942124906)
        sourceInformation(composer, "")
        var j = 0
        for (item in line.addOnItems) {
            val index = j++
            val addOn = item
            // An add-on with a zero unit price gets no swipe row. Its empty group keeps the group
            // order the same across recompositions.
            if (addOn.unitPrice.signum() != 0) {
                composer.startReplaceGroup(-869196440)
                sourceInformation(composer, "")
                // The key joins line id, add-on and position. Two equal add-ons on one line still
                // get separate groups, and each keeps its own remembered handler.
                composer.startMovableGroup(943024735, composer.joinKey(composer.joinKey(line.lineId, addOn), index))
                sourceInformation(composer, "713@38637L417,720@39082L981,711@38534L1529")
                val revision = swipeRevision.value
                sourceInformationMarkerStart(composer, 943029563, "CC(remember):PosScreen.kt#9igjgp")
                // Position is part of the handler, so an add-on that shifts position gets a new
                // handler.
                val addOnInvalid = composer.changedInstance(line) or composer.changed(index) or composer.changedInstance(addOn) or composer.changed(onRemoveAddOn)
                var onRemoveRow = composer.rememberedValue()
                if (addOnInvalid || onRemoveRow == Composer.Empty) {
                    onRemoveRow = AddOnRemoveHandler(line, index, addOn, onRemoveAddOn, undoEntry, addOnUndo)
                    composer.updateRememberedValue(onRemoveRow)
                }
                @Suppress("UNCHECKED_CAST")
                val removeAddOn = onRemoveRow as () -> Unit
                sourceInformationMarkerEnd(composer)
                SwipeToRemoveRow(removeAddOn, null, revision, rememberComposableLambda(-111428169, true, AddOnRowContent(line, index, addOn), composer, 54), composer, 3072, 2)
                composer.endMovableGroup()
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-829431128)
                composer.endReplaceGroup()
            }
        }
        composer.endReplaceGroup()
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
  }
}
