package com.garnevel.retail.lite.ui.options

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.garnevel.core.liteui.R
import com.garnevel.feature.checkout.VarianceGroup

/**
 * Draws the variance group card for one list position, reading the UI state through the State
 * delegate rather than holding a copy.
 */
class VarianceGroupItemContent(
    private val items: List<VarianceGroup>,
    private val vm: ProductOptionsViewModel,
    private val stateDelegate: State<ProductOptionsUiState>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
      // An index outside items throws here, before any group is started.
      val group: VarianceGroup = items[index]
      val uiState = currentUiState(stateDelegate)
      // Only the group whose id equals counterGroupId is shown as the active counter.
      val isActiveCounter = group.groupId == uiState.counterGroupId
      // Remembered callbacks, recreated only when their captured values change. The count lookup
      // captures uiState, so it is rebuilt when that instance changes.
      val varianceCount = remember(uiState) { VarianceCountFunction(uiState) }
      val onTap = remember(vm, group) { VarianceTapHandler(vm, group) }
      val onDecrement = remember(vm) { VarianceDecrementFunction(vm) }
      val onClear = remember(vm, group) { VarianceClearHandler(vm, group) }
      // Once validation is shown, a group with no option selected asks for one; otherwise the
      // result is null.
      val validationError: String? =
          if (uiState.validationShown && !group.options.any { uiState.isVarianceSelected(it.productVarianceId) }) {
              stringResource(R.string.lui_choose_one)
          } else {
              null
          }
      VarianceGroupCard(
          group,
          isActiveCounter,
          varianceCount,
          uiState.punchedOptions,
          uiState.punchedSubtotal,
          onTap,
          onDecrement,
          onClear,
          validationError,
      )
  }

  /**
   * Reads the delegate's value on every call, so nothing here is cached.
   */
  private fun currentUiState(stateDelegate: State<ProductOptionsUiState>): ProductOptionsUiState {
    return stateDelegate.value
  }
}
