package com.garnevel.retail.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.garnevel.core.liteui.R
import com.garnevel.feature.checkout.VarianceGroup
import java.util.UUID

/**
 * Draws the variance group card for one list position, reading the UI state through the State
 * delegate rather than holding a copy.
 */
class VarianceGroupItemContent(
    private val items: List<VarianceGroup>,
    private val vm: ProductOptionsViewModel,
    private val stateDelegate: State<ProductOptionsUiState>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty: Int = changed
    // If the caller left bits 1-2 unset, compare scope and record 0b100 for changed or 0b010 for
    // unchanged.
    if (changed and 0b0110 == 0) dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
    // Same for index in bits 4-5: 0b100000 means changed and 0b010000 means unchanged.
    if (changed and 0b00110000 == 0) dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
    // The body runs unless the masked bits exactly match the unchanged pattern; otherwise
    // skipToGroupEnd keeps the earlier output.
    if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(
          802480018,
          dirty,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
        )
      }
      // An index outside items throws here, before any group is started.
      val group: VarianceGroup = this@VarianceGroupItemContent.items[index]
      composer.startReplaceGroup(-347957102)
      sourceInformation(
        composer,
        "CN(group)*106@5257L20,109@5417L47,110@5494L21,111@5547L36,103@5099L732:ProductOptionsScreen.kt#sypapy"
      )
      // Only the group whose id equals counterGroupId is shown as the active counter.
      val isActiveCounter = group.groupId == this@VarianceGroupItemContent.currentUiState(this@VarianceGroupItemContent.stateDelegate).counterGroupId
      val uiState = this@VarianceGroupItemContent.currentUiState(this@VarianceGroupItemContent.stateDelegate)

      // Remembered callbacks, recreated only when their captured values change.
      sourceInformationMarkerStart(composer, -288314743, "CC(remember):ProductOptionsScreen.kt#9igjgp")
      // Remembered values are read back by position, so these four blocks must keep their order.
      // The count lookup captures uiState, so it is rebuilt when that instance changes.
      val uiStateChanged = composer.changedInstance(uiState)
      var rememberedCount = composer.rememberedValue()
      if (uiStateChanged || rememberedCount == Composer.Empty) {
        rememberedCount = VarianceCountFunction(uiState)
        composer.updateRememberedValue(rememberedCount)
      }
      @Suppress("UNCHECKED_CAST")
      val varianceCount = rememberedCount as (UUID) -> Int
      sourceInformationMarkerEnd(composer)

      val punchedOptions = this@VarianceGroupItemContent.currentUiState(this@VarianceGroupItemContent.stateDelegate).punchedOptions
      val punchedSubtotal = this@VarianceGroupItemContent.currentUiState(this@VarianceGroupItemContent.stateDelegate).punchedSubtotal

      sourceInformationMarkerStart(composer, -288309596, "CC(remember):ProductOptionsScreen.kt#9igjgp")
      // The tap handler captures both vm and group, so a change in either rebuilds it.
      val tapKeysChanged = composer.changedInstance(this@VarianceGroupItemContent.vm) or composer.changedInstance(group)
      var rememberedTap = composer.rememberedValue()
      if (tapKeysChanged || rememberedTap == Composer.Empty) {
        rememberedTap = VarianceTapHandler(this@VarianceGroupItemContent.vm, group)
        composer.updateRememberedValue(rememberedTap)
      }
      @Suppress("UNCHECKED_CAST")
      val onTap = rememberedTap as (UUID) -> Unit
      sourceInformationMarkerEnd(composer)

      sourceInformationMarkerStart(composer, -288307158, "CC(remember):ProductOptionsScreen.kt#9igjgp")
      // The decrement handler captures only vm, so group changes leave it in place.
      val decrementKeysChanged = composer.changedInstance(this@VarianceGroupItemContent.vm)
      var rememberedDecrement = composer.rememberedValue()
      if (decrementKeysChanged || rememberedDecrement == Composer.Empty) {
        rememberedDecrement = VarianceDecrementFunction(this@VarianceGroupItemContent.vm)
        composer.updateRememberedValue(rememberedDecrement)
      }
      @Suppress("UNCHECKED_CAST")
      val onDecrement = rememberedDecrement as (UUID) -> Unit
      sourceInformationMarkerEnd(composer)

      sourceInformationMarkerStart(composer, -288305447, "CC(remember):ProductOptionsScreen.kt#9igjgp")
      val clearKeysChanged = composer.changedInstance(this@VarianceGroupItemContent.vm) or composer.changedInstance(group)
      var rememberedClear = composer.rememberedValue()
      if (clearKeysChanged || rememberedClear == Composer.Empty) {
        rememberedClear = VarianceClearHandler(this@VarianceGroupItemContent.vm, group)
        composer.updateRememberedValue(rememberedClear)
      }
      @Suppress("UNCHECKED_CAST")
      val onClear = rememberedClear as () -> Unit
      sourceInformationMarkerEnd(composer)

      // A message appears only after validation is shown and no option in the group is selected.
      // With two options and neither selected, the result is the choose-one string; if either is
      // selected, the result is null.
      val validationError: String? = if (!this@VarianceGroupItemContent.currentUiState(this@VarianceGroupItemContent.stateDelegate).validationShown) {
        // Both null paths open an empty group under the same key, so the group structure stays
        // alike across them.
        composer.startReplaceGroup(-347276344)
        composer.endReplaceGroup()
        null
      } else {
        if (!group.options.any {
            this@VarianceGroupItemContent.currentUiState(
              this@VarianceGroupItemContent.stateDelegate
            ).isVarianceSelected(it.productVarianceId)
          }
        ) {
          composer.startReplaceGroup(-288299214)
          sourceInformation(composer, "113@5741L61")
          val chooseOne: String = stringResource(R.string.lui_choose_one, composer, 0)
          composer.endReplaceGroup()
          chooseOne
        } else {
          composer.startReplaceGroup(-347276344)
          composer.endReplaceGroup()
          null
        }
      }
      VarianceGroupCard(
        group,
        isActiveCounter,
        varianceCount,
        punchedOptions,
        punchedSubtotal,
        onTap,
        onDecrement,
        onClear,
        validationError,
        composer,
        0,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }

  /**
   * Reads the delegate's value on every call, so nothing here is cached.
   */
  private fun currentUiState(stateDelegate: State<ProductOptionsUiState>): ProductOptionsUiState {
    return stateDelegate.value
  }
}
