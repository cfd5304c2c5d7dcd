package com.garnevel.core.posui.cash

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garnevel.core.model.CashMovement
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State for the cash-movement capture step.
 * Holds the amount/category/title/note/photos and the pending duplicate.
 */
class CashMovementState(
    val req: CashReq,
    private val scope: CoroutineScope,
    private val amountState: MutableState<String>,
    private val categoryState: MutableState<String?>,
    private val titleState: MutableState<String>,
    private val noteState: MutableState<String>,
    val photos: SnapshotStateList<String>,
    private val drawer: State<DrawerCash?>,
    private val capped: Boolean,
    private val findDuplicate: State<(suspend (CashCapture) -> CashMovement)?>,
    private val onConfirm: State<(CashCapture) -> Unit>,
) {
    val presets: List<CashReasonPreset> = presetsFor(req.type)

    /** Set by the host to open the camera / photo picker; no-ops until then. */
    internal var launchCamera: () -> Unit = {}
    internal var launchPicker: () -> Unit = {}

    val amountText: String get() = amountState.value
    val category: String? get() = categoryState.value
    val movementTitle: String get() = titleState.value
    val note: String get() = noteState.value
    val requiresTitle: Boolean get() = category == "SupplierRefund" || category == "SupplierPayment"
    /**
     * Empty or unparseable text counts as zero, which keeps canConfirm false.
     */
    val amount: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO

    val showsDrawer: Boolean get() = capped
    /** Cash in the drawer, or null while it is not yet known. */
    val cashInDrawer: BigDecimal? get() = drawer.value?.amount
    val drawerPending: Boolean get() = drawer.value == null
    val overDrawer: Boolean get() = !withinDrawer(amount, cashInDrawer)

    /**
     * Confirm waits for the drawer amount even when showsDrawer is false, because drawerPending
     * does not look at capped.
     */
    val canConfirm: Boolean get() =
        amount > BigDecimal.ZERO &&
            !drawerPending &&
            !overDrawer &&
            (!req.requireReason || category != null) &&
            (!requiresTitle || movementTitle.isNotBlank())

    /** Applies a money-pad key to the amount text. */
    fun key(key: String) { amountState.value = applyMoneyKey(amountText, key) }
    fun deleteKey() { amountState.value = amountText.dropLast(1) }

    fun toggleCategory(value: String) {
        // Picking the selected category again clears it.
        categoryState.value = if (category == value) null else value
    }

    fun typeTitle(text: String) { titleState.value = text }

    fun typeNote(text: String) { noteState.value = text }

    fun capturePhoto() = launchCamera()
    fun pickPhotos() = launchPicker()
    fun removePhoto(path: String) {
        photos.remove(path)
        // The path leaves the list even if the file delete fails.
        runCatching { File(path).delete() }
    }

    var duplicate: Pair<CashMovement, CashCapture>? by mutableStateOf(null)
        private set
    var checking: Boolean by mutableStateOf(false)
        private set

    fun confirm() {
        // The checking guard blocks a second submit while a duplicate lookup is still running.
        if (!canConfirm || checking) return
        val capture = CashCapture(
            amount = amount,
            category = category,
            title = movementTitle.trim().ifBlank { null },
            note = note.trim().ifBlank { null },
            photoPaths = photos.toList(),
        )
        // A movement matching an existing one surfaces the duplicate dialog
        // instead of committing; a failed lookup commits as usual.
        val find = findDuplicate.value
        if (find == null || !CashInDuplicateGuard.applies(req.type)) {
            onConfirm.value(capture)
            return
        }
        // Set before launching so a tap during the lookup is rejected by the guard above.
        checking = true
        scope.launch {
            // A lookup that throws yields null and commits like a non-duplicate.
            val d = runCatching { find(capture) }.getOrNull()
            checking = false
            if (d != null) duplicate = d to capture else onConfirm.value(capture)
        }
    }

    /** Deletes the captured photo files without recording anything. */
    fun discardPhotos() {
        // Only the files are deleted; the photos list keeps its paths.
        photos.forEach { runCatching { File(it).delete() } }
    }

    fun recordAnyway() {
        // Does nothing when no duplicate is pending; the dialog clears before the commit.
        val (_, capture) = duplicate ?: return
        duplicate = null
        onConfirm.value(capture)
    }

    /**
     * Dropping the duplicate also drops its capture without committing it.
     */
    fun goBack() { duplicate = null }
}
