/*
 * Runs the add-or-edit sheet for one menu item: the form lives in an immutable UiState published
 * as a StateFlow, the on* methods apply field edits, and loads, saves, renames and deletes run on
 * the host's scope. For an existing item, onAppear reads it from the local catalog and then calls
 * loadChoices, which fetches the server item for its choice groups and online flags and, for
 * dishes, the merchant's shared groups. Pending flags record local edits so that a later load does
 * not overwrite them. The busy flags in the state (saving, deleting, loading, renamingCategory)
 * make save, delete and rename refuse to start while a conflicting one is running.
 */
package com.garnevel.core.litemenu

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.litechoices.SharedGroup
import com.garnevel.core.model.Product
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null productId means a new item. The state then starts with isEdit and loading false, and
 * onlinePending starts true. After the first successful save, save and reloadShared fall back to
 * the product stored in created.
 */
class DishEditorViewModel(
    internal val host: LiteMenuHost,
    internal val productId: UUID?,
    prefillBarcode: String?,
    /// Open in "add to cart" mode.
    internal val addToCart: Boolean,
    /// "Scan a new product" entry: the sheet opens straight into the camera.
    val scanMode: Boolean = false,
) {
    /**
     * Saves, trashes, category renames and error mapping all go through this repository, which is
     * built on the same host.
     */
    internal val repo = DishRepository(host)

    /// True while a one-off scan started by [scanNow] is running.
    var scanning by mutableStateOf(false)
        /**
         * Only scanNow sets this flag, and its scan callback clears it. stopScanner also reads it
         * to decide whether the camera must be stopped.
         */
        private set

    /// Fields as last saved; an unchanged known dish skips validation on save.
    internal var savedFields: List<Any>? = null

    /// The product this editor just created (add mode only).
    internal var created: Product? = null

    internal var choicesPending = false

    internal var refreshPending = false
    internal var photoPending = false

    // Local edits that win over values coming back from a later load.
    internal var onlinePending = productId == null
    /**
     * While onlinePending, soldOutPending or dailyCountPending is set, loadChoices keeps the
     * state's value instead of the loaded flag. Nothing here clears them, so one edit outlasts
     * every later load for the life of this object.
     */
    internal var soldOutPending = false
    internal var dailyCountPending = false
    /**
     * Loading starts true only for an existing item, so save refuses to run until onAppear has
     * filled the form. The barcode field starts from the prefill, or from an empty string.
     */
    internal val _state = MutableStateFlow(
        UiState(isEdit = productId != null, loading = productId != null, barcode = prefillBarcode ?: ""), )
    val state: StateFlow<UiState> = _state.asStateFlow()
    val productIdOrNull: UUID? get() = productId
    val menuHost: LiteMenuHost get() = host
    val modeId: String get() = host.modeId
    val kind: LiteMenuKind get() = host.kind

    // Known categories come from the local catalog; an existing dish is loaded off the main thread.
    fun onAppear() {
        // Blank categories are dropped, duplicates are merged and the rest are sorted. For
        // example, ["Soup", "", "Mains", "Soup"] gives ["Mains", "Soup"].
        val known = host.catalog.value.mapNotNull { it.category }.filter { it.isNotBlank() }.distinct().sorted()
        // A new item has nothing to load, and its loading flag is already false.
        if (productId == null) {
            _state.update { it.copy(knownCategories = known) }
            return
        }
        host.scope.launch {
            val p = withContext(Dispatchers.IO) {
                host.catalog.value.firstOrNull { it.productId == productId }
            }
            _state.update {
                // If the id is not in the catalog, the sheet shows missing and choices are never
                // loaded.
                if (p == null) it.copy(loading = false, knownCategories = known, missing = true)
                else it.copy(
                    loading = false,
                    name = p.name,
                    price = DishForm.priceText(p.selling),
                    category = p.category ?: "",
                    barcode = DishForm.barcodeOf(p.code),
                    imageStoreId = p.imageStoreId,
                    optionCount = MenuCatalog.optionCount(p),
                    knownCategories = known,
                    onCounter = p.canSell, )
            }
            if (p != null) loadChoices()
        }
    }

    internal var cartPending = false
    /**
     * Once the user edits choices, loadChoices keeps the edited groups instead of the loaded ones.
     */
    private var choicesEdited = false

    // THIS dish's options; only complete groups are kept.
    fun onChoices(groups: List<DishChoiceGroup>, detached: Set<String> = _state.value.detached) {
        choicesEdited = true; choicesPending = true
        // Incomplete groups are dropped here. When detached is omitted, it defaults to the current
        // set, so earlier detach picks survive.
        _state.update { it.copy(choices = groups.filter { it.isComplete }, detached = detached) }
    }

    /// The merchant's SHARED groups for the dish card and the group order.
    /// Product and shop are fetched in parallel; an empty order keeps the known one.
    private suspend fun loadShared(id: UUID, menuItem: Deferred<Result<ObjectNode>>?) = coroutineScope {
            // With no connection this returns quietly and leaves shared and groupOrder as they
            // were.
            val conn = host.connection() ?: return@coroutineScope
            // Both fetches start at once. getOrThrow makes a failed item fetch throw out of
            // coroutineScope, which cancels the other fetch.
            val itemRef = async { LiteMenuApi(conn).fetchProduct(id).getOrThrow() }
            val shopRef = async { ChoiceGroupsWire.parse(ChoiceGroupsApi(conn).list(), host.catalog.value).groups }
            val item = itemRef.await()
            val groups = shopRef.await()
            // getOrNull hands DishGroups.shared a null in place of a failed extra item result, so
            // that failure does not stop the shared rows.
            val shared = DishGroups.shared(
                item, groups, id.toString().lowercase(),
                menuItem?.await()?.getOrNull(), )
            // An empty order from the server keeps the order already in the state.
            _state.update { it.copy(shared = shared, groupOrder = DishGroups.order(item).ifEmpty { it.groupOrder }) }
        }

    /// Re-derive the card's shared rows and order from fresh data.
    fun reloadShared() {
        // Before the first save of a new item there is no id, so this does nothing.
        val id = productId ?: created?.productId ?: return
        host.scope.launch {
            try { loadShared(id, null) } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { Log.w("DishEditor", "shared groups load failed", cause) }
        }
    }

    /// Load THIS dish's choice groups and online flags; dishes also load the shared groups.
    fun loadChoices() {
        // Only an item opened with an id loads choices; a just-created one does not.
        val id = productId ?: return
        // A reload resets the failed flag and shows loading until the result arrives.
        _state.update { it.copy(choicesLoading = true, choicesFailed = false) }
        host.scope.launch {
            // A missing connection becomes a failed Result rather than an exception. The same
            // deferred is passed to loadShared and awaited again below, and both awaits see one
            // result.
            val item = async {
                host.connection()?.let { LiteMenuApi(it).fetchMenuItem(id) }
                    ?: Result.failure(IOException("not provisioned"))
            }
            // Only dishes show shared groups, so other kinds skip that fetch.
            if (host.kind == LiteMenuKind.Dishes) try { loadShared(id, item) } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { Log.w("DishEditor", "shared groups load failed", cause) }
            val data = item.await()
            // mapCatching turns a parse exception into a failure, so the onFailure branch handles
            // it.
            val parsed = data.mapCatching { d ->
                val own = DishChoicesWire.parse(d)
                // When the reply has no online flags, a default built from the id with all three
                // booleans false is used.
                val flags = OnlineFlags.of(d) ?: OnlineFlags(id, false, false, false)
                own to flags
            }
            // soldOut takes soldOutMarked when it is present, and soldOutToday otherwise. A null
            // dailyCount becomes an empty field. leftToday and restricted always come from the
            // server. freeOnPurpose is ORed, so once true it stays true.
            parsed.onSuccess { (own, flags) ->
                _state.update { it.copy(
                    choices = if (choicesEdited) it.choices else own, choicesLoading = false,
                    online = if (onlinePending) it.online else flags.online, // local edit wins over the loaded value
                    soldOut = if (soldOutPending) it.soldOut
                              else flags.soldOutMarked ?: flags.soldOutToday,

                    dailyCount = if (dailyCountPending) it.dailyCount
                              else flags.dailyCount?.toString() ?: "",

                    leftToday = flags.leftToday, restricted = flags.restricted,
                    freeOnPurpose = it.freeOnPurpose || flags.freeOnPurpose, ) }
            }
            // On failure the earlier form values stay as they were, and only the loading and
            // failed flags change.
            parsed.onFailure {
                _state.update { it.copy(choicesLoading = false, choicesFailed = true) }
            }
        }
    }

    fun onPhoto(jpeg: ByteArray) {
        photoPending = true
        // A new photo also clears any step error.
        _state.update { it.copy(photo = jpeg, stepError = null) }
    }

    fun onName(v: String) {
        // Typing a name clears both the validation error and the save error.
        _state.update { it.copy(name = v, validationError = null, saveError = null) }
    }

    /// Editing the price clears the step error that asked for a price.
    fun onPrice(v: String) {
        _state.update {
            // Only the step error that onOnline raises for a missing price is cleared. A "Free" or
            // "Restricted" error stays until something else resets it.
            val askedForPrice = it.stepError?.step == DishStepError.Step.Online && it.stepError?.reason == "Price"
            it.copy(price = v, validationError = null, saveError = null, stepError = if (askedForPrice) null else it.stepError)
        }
    }

    fun onCategory(v: String) { _state.update { it.copy(category = v) } }

    fun clearCategoryRenameError() {
        _state.update { it.copy(categoryRenameError = null) }
    }

    /// Rename the category in place; the form only relabels after the store confirms.
    fun renameCategory(from: String, input: String, onSaved: () -> Unit) {
        val current = _state.value
        // A rename cannot start while another rename, a save or a delete is running.
        if (current.renamingCategory || current.saving || current.deleting) return

        val target = input.trim()
        // The input is trimmed first. "  Soups " passes as "Soups", while an empty name, one over
        // 255 chars, or one with a tab or newline inside is rejected without a server call.
        if (target.isEmpty() || target.length > 255 || target.any(Char::isISOControl)) {
            _state.update { it.copy(categoryRenameError = R.string.lm_category_invalid) }
            return
        }

        // Setting renamingCategory also blocks save until the call ends.
        _state.update { it.copy(renamingCategory = true, categoryRenameError = null) }
        host.scope.launch {
            try {
                // A failure surfaces as an exception, which the catch blocks below map to a
                // message.
                repo.renameCategory(from, target)

                // The update works on the latest state rather than the snapshot, so edits made
                // during the call survive. distinct merges a rename into an existing name:
                // renaming "Soup" to "Mains" in ["Mains", "Soup"] gives ["Mains"].
                _state.update { latest ->
                    val renamedCategory = if (latest.category == from) target else latest.category
                    val renamedKnownCategories = latest.knownCategories
                        .map { category -> if (category == from) target else category }
                        .distinct()
                        .sorted()

                    latest.copy(
                        category = renamedCategory,
                        knownCategories = renamedKnownCategories
                    )
                }
                // The caller hears back only after the store confirms the rename.
                onSaved()
            } catch (cause: CancellationException) {
                // Coroutine cancellation is rethrown so that it is not shown as a rename error.
                throw cause
            } catch (cause: Exception) {
                // A server rejection with the reason "CategoryName" gets the invalid-name message.
                // Any other failure gets the generic one.
                val message = if (
                    cause is LiteMenuHttpException &&
                    cause.reason == "CategoryName"
                ) {
                    R.string.lm_category_invalid
                } else {
                    R.string.lm_err_failed
                }

                _state.update { it.copy(categoryRenameError = message) }
            } finally {
                // The flag is cleared on success, on failure and on cancellation.
                _state.update { it.copy(renamingCategory = false) }
            }
        }
    }

    fun onBarcode(v: String) { _state.update { it.copy(barcode = v.trim()) } }

    fun onLocalFree(free: Boolean) {
        // This call can only raise freeOnPurpose; passing false leaves it unchanged.
        if (free) _state.update { it.copy(freeOnPurpose = true) }
    }

    /// Turning a dish online needs a price unless it is free on purpose or restricted.
    fun onOnline(v: Boolean) {
        val s = _state.value
        // A price that is empty or cannot be parsed counts as zero. For example, "" gives null and
        // then 0, which is zero, and "-1" has signum -1, which is zero too, but "2.50" is not.
        val priceZero = (DishForm.parsePrice(s.price)?.signum() ?: 0) <= 0
        // The order of checks matters. A zero price while free on purpose gives "Free". A zero
        // price when not restricted gives "Price" and moves focus to the price field. A restricted
        // item gives "Restricted" at any price. Turning online off always falls through to the
        // else branch.
        if (v && priceZero && s.freeOnPurpose) {
            _state.update { it.copy(stepError = DishStepError(DishStepError.Step.Online, true, "Free")) }
        } else if (v && priceZero && !s.restricted) {
            // Ask for a price and move the focus to the price field.
            _state.update { it.copy(focusPrice = it.focusPrice + 1, stepError = DishStepError(DishStepError.Step.Online, true, "Price")) }
        } else if (_state.value.restricted && v) {
            _state.update { it.copy(stepError = DishStepError(DishStepError.Step.Online, true, "Restricted")) }
        } else {
            // Only a change that is accepted marks online as a local edit.
            onlinePending = true
            _state.update { it.copy(online = v, stepError = null) }
        }
    }

    fun onSoldOut(v: Boolean) {
        // Sold-out has no preconditions and always counts as a local edit.
        soldOutPending = true
        _state.update { it.copy(soldOut = v, stepError = null) }
    }

    /// The daily count keeps only what [DailyCount.clean] lets through.
    fun onDailyCount(v: String) {
        val clean = DailyCount.clean(v)
        // A keystroke that cleans to the current value neither changes the state nor pins the
        // field against loads.
        if (clean != _state.value.dailyCount) {
            dailyCountPending = true
            _state.update { it.copy(dailyCount = clean, stepError = null) }
        }
    }

    /**
     * Only scan mode starts the camera here, and every code it reads lands in the barcode field.
     */
    fun startScanner() { if (scanMode) host.startScanner { code -> host.scope.launch { onBarcode(code) } } }

    /**
     * The camera is stopped in scan mode and during a one-off scan.
     */
    fun stopScanner() { if (scanMode || scanning) host.stopScanner() }

    /// One-off scan into the barcode field.
    fun scanNow() {
        // A one-off scan is refused in scan mode or while another scan is running. The first code
        // read clears the flag.
        if (scanMode || scanning) return
        scanning = true
        host.startScanner { code ->
            host.scope.launch {
                scanning = false
                onBarcode(code)
            }
        }
    }

    fun save() {
        val s = _state.value
        // Save is also refused while the item is still loading, so an unfilled form cannot be
        // written.
        if (s.saving || s.deleting || s.loading || s.renamingCategory) return
        // This signature covers only the trimmed text fields and onCounter. Edits to the photo,
        // choices or online flags do not count as changes here.
        val sig = listOf(s.name.trim(), s.price.trim(), s.category.trim(), s.barcode.trim(), s.onCounter)
        // After the first save in add mode, the created product's id turns later saves into
        // updates.
        val id = productId ?: created?.productId

        // A known dish with unchanged fields skips validation; the price stays null then.
        var price: BigDecimal? = null
        // Validation runs for an item with no id yet, or when the signature differs from the last
        // saved one. A second save with no field edits passes a null price to upsert.
        if (id == null || sig != savedFields) {
            val verdict = DishForm.validate(s.name, s.price)
            if (verdict != null) { _state.update { it.copy(validationError = verdict, saveError = null) }; return }
            // If the price cannot be parsed even after it passed validation, save returns without
            // changing the state.
            price = DishForm.parsePrice(s.price) ?: return
        }
        _state.update { it.copy(validationError = null, saveError = null, saving = true, stepError = null) }
        host.scope.launch {
            // The snapshot s taken at the start is what gets saved. Edits made while the call runs
            // are not included in it.
            DishEditorSaveSteps(price, id, this@DishEditorViewModel, s, sig).run()
        }
    }

    /// Remove this dish from each of the given shared groups it belongs to.
    internal suspend fun detachShared(id: UUID, keys: Set<String>): Result<Unit> = runCatching {
            // runCatching turns a missing connection, a failed list call or a failed update into a
            // failed Result.
            val conn = host.connection() ?: throw IOException("not provisioned")
            val groupClient = ChoiceGroupsApi(conn)
            val listBody = groupClient.list()
            val seed = ChoiceGroupsWire.parse(listBody, host.catalog.value)
            val groups = seed.groups
            // Group keys and dish ids are compared ignoring case, since the id is sent in
            // lowercase.
            val needle = id.toString().lowercase()
            for (k in keys) {
                // Keys that match no current group are skipped.
                val group = groups.firstOrNull { it.key.equals(k, ignoreCase = true) }
                    ?: continue
                // Only a group that holds this item is sent an update, and that update is the
                // group minus this id.
                if (group.dishKeys.any { it.equals(needle, ignoreCase = true) }) {
                    val updated = group.copy(dishKeys = group.dishKeys.filterNot { it.equals(needle, ignoreCase = true) }.toSet())
                    groupClient.setProducts(group.key, updated)
                }
            }
        }

    /// Trash the dish; only a successful server reply closes the sheet.
    fun delete() {
        // A new item has no server record to trash, so delete does nothing.
        val id = productId ?: return
        // A second delete, or a delete during a save, is ignored.
        if (_state.value.deleting || _state.value.saving) return
        _state.update { it.copy(saveError = null, deleting = true) }
        host.scope.launch {
            val result = repo.trash(id)
            result
                .onSuccess {
                    _state.update { current ->
                        current.copy(deleting = false, done = true)
                    }
                }
                .onFailure { error ->
                    Log.w("DishEditor", "delete failed", error)
                    // On failure the error is shown and deleting is cleared, but done stays false,
                    // so the sheet stays open.
                    _state.update { current ->
                        current.copy(
                            saveError = repo.error(error),
                            deleting = false,
                        )
                    }
                }
        }
    }

    /**
     * Every change goes through copy, so observers see one whole value per update.
     */
    data class UiState(
        val isEdit: Boolean,
        val loading: Boolean = false,
        val name: String = "",
        val price: String = "",
        val category: String = "",
        val barcode: String = "",
        val onCounter: Boolean = true,
        val imageStoreId: String? = null,
        val optionCount: Int = 0,
        val knownCategories: List<String> = emptyList(),
        /// In-flight category rename.
        val renamingCategory: Boolean = false,
        /// String resource of the last category-rename failure.
        val categoryRenameError: Int? = null,
        val missing: Boolean = false,
        val validationError: DishFormError? = null,
        val saveError: DishSaveError? = null,
        val saving: Boolean = false,
        val deleting: Boolean = false, val done: Boolean = false,
        /// THIS dish's complete choice groups.
        val choices: List<DishChoiceGroup> = emptyList(),
        /// The shared groups this dish belongs to.
        val shared: List<SharedGroup> = emptyList(),
        /// Group order used to place the rows.
        val groupOrder: List<String> = emptyList(),
        /// Shared group keys the user wants to detach; they are left out of [rows].
        val detached: Set<String> = emptySet(),
        val choicesLoading: Boolean = false,
        val choicesFailed: Boolean = false,
        val online: Boolean = true,
        val soldOut: Boolean = false,
        val dailyCount: String = "",
        val leftToday: Int? = null,
        val restricted: Boolean = false,
        val freeOnPurpose: Boolean = false,
        /// Bumped to move the focus to the price field.
        val focusPrice: Int = 0, val stepError: DishStepError? = null,
        /// The picked JPEG, if any.
        val photo: ByteArray? = null,
    ) {
        /// Rows for the dish card: own groups plus shared groups that are not detached.
        val rows: List<DishGroupRow> get() =
            DishGroups.rows(groupOrder, choices, shared.filterNot { it.key in detached })
    }
}
