package com.garnevel.core.litemenu

import android.util.Log
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/**
 * Saves the editor's state: writes in a fixed order, each awaited before the next begins,
 * stopping at the first failed step and recording that step's error in the UI state.
 * A failed local refresh is only logged and does not stop the rest.
 */
internal class DishEditorSaveSteps(private val selling: BigDecimal?, private val target: UUID?, private val viewModel: DishEditorViewModel, private val snapshot: DishEditorViewModel.UiState, private val fields: List<Any>) {
  /** Runs the save steps in order; the state is marked saved only when every step got through. */
  suspend fun run() {
    // A null selling price skips the product write, and the steps below still run against an id
    // that is already known.
    selling?.let { price ->
      val product = when (target) {
        null -> viewModel.repo.create(snapshot.name, snapshot.barcode, snapshot.category, price, snapshot.onCounter)
        else -> viewModel.repo.update(target, snapshot.name, snapshot.barcode, snapshot.category, price, snapshot.onCounter)
      }.getOrElse {
        Log.w("DishEditor", "save failed", it)
        viewModel._state.update { s -> s.copy(saving = false, saveError = viewModel.repo.error(it)) }
        return
      }
      // A new product is kept so that a retry continues with it instead of creating another one.
      if (target == null) {
        viewModel.created = product
        viewModel.cartPending = viewModel.addToCart && product.canSell
        // Or-ed so that a mark left by an earlier failed save is not cleared.
        viewModel.choicesPending = viewModel.choicesPending || snapshot.choices.isNotEmpty()
      } else if (viewModel.productId != null && viewModel.addToCart && product.canSell) {
        // Only a product the editor opened with an id is marked here; a retry of a created one
        // keeps the mark set at its creation.
        viewModel.cartPending = true
      }
      viewModel.savedFields = fields
    }
    // Without an id there is nothing to attach the remaining steps to.
    val id = viewModel.productId ?: viewModel.created?.productId ?: return

    // Only the Dishes pane carries choices.
    if (viewModel.choicesPending && viewModel.host.kind == LiteMenuKind.Dishes) {
      viewModel.repo.saveChoices(id, viewModel._state.value.choices).onFailure { err -> viewModel._state.update { it.copy(saving = false, stepError = DishStepError.choices(err)) }; return }
      viewModel.refreshPending = true
    }
    // Cleared even outside the Dishes pane, so choices are sent only from that pane.
    viewModel.choicesPending = false

    // Detached shared groups are removed; on failure the marks stay so a retry detaches them again.
    if (viewModel._state.value.detached.isNotEmpty()) {
      viewModel.detachShared(id, viewModel._state.value.detached).onFailure { err ->
        viewModel._state.update { it.copy(saving = false, stepError = DishStepError.choices(err)) }
        return
      }
      // The filter reads the old detached set inside the same copy, before that set is emptied.
      viewModel._state.update { it.copy(shared = it.shared.filterNot { g -> g.key in it.detached }, detached = emptySet()) }
      viewModel.refreshPending = true
    }

    // photoPending stays set when the upload fails, so a retry uploads again.
    viewModel._state.value.photo?.takeIf { viewModel.photoPending }?.let { bytes ->
      viewModel.repo.uploadPhoto(id, bytes).onFailure { err -> viewModel._state.update { it.copy(saving = false, stepError = DishStepError.photo(err)) }; return }
      viewModel.photoPending = false
      viewModel.refreshPending = true
    }
    // Brings the local copy up to date; a failure here is logged and the save goes on.
    if (viewModel.refreshPending) {
      // On failure refreshPending stays set, so the next save refreshes again.
      viewModel.repo.refreshLocal(id).fold(
        onSuccess = { product ->
          viewModel.refreshPending = false
          viewModel._state.update { it.copy(imageStoreId = product.imageStoreId, optionCount = MenuCatalog.optionCount(product)) }
        },
        onFailure = { Log.w("DishEditor", "local refresh failed", it) },
      )
    }

    // A new product only gets the online and sold-out writes when they are switched on.
    val state = viewModel._state.value
    if (viewModel.onlinePending && (viewModel.productId != null || state.online)) {
      viewModel.repo.setOnline(id, state.online).onFailure { err ->
        val fail = DishStepError.online(err)
        viewModel._state.update {
          when (fail.reason) {
            // Nothing a retry can fix, so the pending write is dropped.
            "Restricted" -> { viewModel.onlinePending = false; it.copy(saving = false, online = false, restricted = true, stepError = fail) }
            // Moves the focus to the price field.
            "Price" -> it.copy(saving = false, focusPrice = it.focusPrice + 1, stepError = fail)
            else -> it.copy(saving = false, stepError = fail)
          }
        }
        return
      }
    }
    // Also cleared when a new product skipped the write because online is off.
    viewModel.onlinePending = false
    if (viewModel.soldOutPending && (viewModel.productId != null || state.soldOut)) {
      viewModel.repo.setSoldOut(id, state.soldOut).onFailure {
        viewModel._state.update { it.copy(saving = false, stepError = DishStepError(DishStepError.Step.SoldOut, false)) }
        return
      }
      viewModel.soldOutPending = false
    }
    // An existing product is written even with an empty count, so that the count can be cleared.
    val dailyCount = DailyCount.parse(viewModel._state.value.dailyCount)
    if (viewModel.dailyCountPending && (viewModel.productId != null || dailyCount != null)) {
      viewModel.repo.setDailyCount(id, dailyCount).onFailure { err ->
        viewModel._state.update {
          // The flag is true only for a 4xx HTTP code, such as 422; any other error, including a
          // non-HTTP one, gives false.
          it.copy(saving = false, stepError = DishStepError(DishStepError.Step.DailyCount, (err as? LiteMenuHttpException)?.code in 400..499))
        }
        return
      }
      viewModel.dailyCountPending = false
    }
    // Last, once every write above is in; a freshly loaded copy is preferred over the one kept on create.
    if (viewModel.cartPending) {
      // Cleared before the lookup, so the product is offered to the cart at most once, even when
      // none is found.
      viewModel.cartPending = false
      val product = withContext(Dispatchers.IO) { viewModel.host.loadLocal(id) } ?: viewModel.created
      if (product != null && product.canSell) viewModel.host.addToCart(product)
    }
    viewModel._state.update { it.copy(saving = false, done = true) }
  }
}
