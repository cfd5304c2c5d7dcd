/*
 * Holds and checks the input for recording a cash movement: an amount typed on a money pad, a
 * category from presets, an optional title and note, and photo files. rememberCashMovementState
 * builds saveable Compose state, loads the drawer amount in the background, and sets up the
 * camera, permission and gallery launchers. It then hands all of these to a CashMovementState and
 * installs the launch callbacks on it. CashMovementState.confirm builds a CashCapture and either
 * commits it through onConfirm or first runs the duplicate lookup, keeping a match in duplicate
 * until recordAnyway or goBack. Photos live as files on disk whose paths sit in a saveable list,
 * and removing or discarding them deletes the files.
 */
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
import android.Manifest
import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.platform.LocalContext
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.posui.R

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
    private val findDuplicate: State<(suspend (CashCapture) -> CashMovement?)?>,
    private val onConfirm: State<(CashCapture) -> Unit>,
) {
    /**
     * Chosen by req.type: CashOut gets five categories and every other type gets the four inflow
     * ones.
     */
    val presets: List<CashReasonPreset> = presetsFor(req.type)

    /** Set by the host to open the camera / photo picker; no-ops until then. */
    internal var launchCamera: () -> Unit = {}
    /**
     * rememberCashMovementState reassigns both on every recomposition, so they always reach the
     * current launchers.
     */
    internal var launchPicker: () -> Unit = {}

    val amountText: String get() = amountState.value
    val category: String? get() = categoryState.value
    val movementTitle: String get() = titleState.value
    val note: String get() = noteState.value
    /**
     * Only the two supplier categories need a title, and canConfirm then demands a non-blank one.
     */
    val requiresTitle: Boolean get() = category == "SupplierRefund" || category == "SupplierPayment"
    /**
     * Empty or unparseable text counts as zero, e.g. "" gives 0, which keeps canConfirm false.
     */
    val amount: BigDecimal get() = amountText.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /**
     * capped is true exactly when an availableCash source was passed in.
     */
    val showsDrawer: Boolean get() = capped
    /** Cash in the drawer, or null while it is not yet known. */
    val cashInDrawer: BigDecimal? get() = drawer.value?.amount
    /**
     * DrawerCash(null) means the amount is known to be unavailable, which is not pending; only a
     * null DrawerCash is.
     */
    val drawerPending: Boolean get() = drawer.value == null
    val overDrawer: Boolean get() = !withinDrawer(amount, cashInDrawer)

    /**
     * Example: amount "12.50", category "SupplierPayment" and a blank title give false, because
     * requiresTitle holds and the title is blank.
     */
    val canConfirm: Boolean get() =
        amount > BigDecimal.ZERO &&
            !drawerPending &&
            !overDrawer &&
            (!req.requireReason || category != null) &&
            (!requiresTitle || movementTitle.isNotBlank())

    /** Applies a money-pad key to the amount text. */
    fun key(key: String) { amountState.value = applyMoneyKey(amountText, key) }
    /**
     * dropLast on an empty string returns an empty string, so deleting from a blank amount is
     * harmless.
     */
    fun deleteKey() { amountState.value = amountText.dropLast(1) }

    /**
     * Tapping the selected category again clears it.
     */
    fun toggleCategory(value: String) {
        categoryState.value = if (category == value) null else value
    }

    fun typeTitle(text: String) { titleState.value = text }

    fun typeNote(text: String) { noteState.value = text }

    fun capturePhoto() = launchCamera()
    fun pickPhotos() = launchPicker()
    /**
     * The path leaves the list even if deleting the file fails, since that failure is swallowed.
     */
    fun removePhoto(path: String) {
        photos.remove(path)
        runCatching { File(path).delete() }
    }

    /**
     * Holds the matched existing movement with the capture that triggered it; while non-null the
     * duplicate dialog is shown.
     */
    var duplicate: Pair<CashMovement, CashCapture>? by mutableStateOf(null)
        private set
    /**
     * True while the lookup coroutine runs.
     */
    var checking: Boolean by mutableStateOf(false)
        private set

    fun confirm() {
        // Ignoring calls while checking stops a double tap from starting a second lookup or a
        // second commit.
        if (!canConfirm || checking) return
        val capture = CashCapture(
            amount = amount,
            category = category,
            movementTitle = movementTitle.trim().ifBlank { null },
            note = note.trim().ifBlank { null },
            photoPaths = photos.toList(),
        )
        // A movement matching an existing one surfaces the duplicate dialog
        // instead of committing; a failed lookup commits as usual.
        val find = findDuplicate.value
        // With no lookup, or a type the guard does not cover, the capture commits at once.
        if (find == null || !CashInDuplicateGuard.applies(req.type)) {
            onConfirm.value(capture)
            return
        }
        checking = true
        scope.launch {
            // A throwing lookup becomes null and so commits normally; checking is reset before the
            // outcome is decided.
            val d = runCatching { find(capture) }.getOrNull()
            checking = false
            if (d != null) duplicate = d to capture else onConfirm.value(capture)
        }
    }

    /** Deletes the captured photo files without recording anything. */
    fun discardPhotos() {
        // Only the files go; the path list itself is left unchanged.
        photos.forEach { runCatching { File(it).delete() } }
    }

    fun recordAnyway() {
        // Does nothing when no duplicate is pending; the dialog is cleared before the capture
        // commits.
        val (_, capture) = duplicate ?: return
        duplicate = null
        onConfirm.value(capture)
    }

    /**
     * Drops the pending duplicate without committing; the photos and typed fields stay as they
     * were.
     */
    fun goBack() { duplicate = null }
}

/**
 * Passed to the file helpers for both camera shots and gallery imports.
 */
private const val PHOTO_PREFIX = "cash"

/** Saves the attached photo paths as a plain list, so they survive recreation and process death. */
private val photoListSaver: Saver<SnapshotStateList<String>, ArrayList<String>> = Saver(
    save = { ArrayList(it) },
    restore = { it.toMutableStateList() },
)

@Composable
internal fun rememberCashMovementState(
    req: CashReq,
    onConfirm: (CashCapture) -> Unit,
    availableCash: (suspend () -> BigDecimal)? = null,
    findDuplicate: (suspend (CashCapture) -> CashMovement?)? = null
): CashMovementState {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val amount = rememberSaveable { mutableStateOf("") }
    // The selected preset key is the category, and reason below backs the movement title.
    val selectedPresetKey = rememberSaveable { mutableStateOf<String?>(null) }
    val note = rememberSaveable { mutableStateOf("") }
    val reason = rememberSaveable { mutableStateOf("") }
    val photos = rememberSaveable(saver = photoListSaver) { mutableListOf<String>().toMutableStateList() }
    // Saved so the camera result callback can still find its target file after the activity is
    // recreated.
    val pendingCameraPath = rememberSaveable { mutableStateOf<String?>(null) }

    // Without a source the drawer cash is known to be unavailable; otherwise it stays null until loaded.
    val drawerCash = produceState<DrawerCash?>(
        initialValue = if (availableCash == null) DrawerCash(null) else null,
        key1 = availableCash
    ) {
        if (availableCash == null) return@produceState
        // A failed load yields DrawerCash(null), so drawerPending turns false instead of blocking
        // confirm forever.
        value = DrawerCash(runCatching { availableCash() }.getOrNull())
    }

    // The state object is remembered only per req, so it reads these wrappers to always call the
    // latest lambdas.
    val findDuplicateState = rememberUpdatedState(findDuplicate)
    val onConfirmState = rememberUpdatedState(onConfirm)

    // Keyed on req alone; the saveable fields are not, so typed values carry over to a new req.
    val state = remember(req) {
        CashMovementState(
            req = req,
            scope = scope,
            amountState = amount,
            categoryState = selectedPresetKey,
            titleState = reason,
            noteState = note,
            photos = photos,
            drawer = drawerCash,
            capped = availableCash != null,
            findDuplicate = findDuplicateState,
            onConfirm = onConfirmState
        )
    }

    // Keeps the shot only if the launch succeeded and the file is non-empty; otherwise the
    // placeholder file is removed.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val pending = pendingCameraPath.value?.let(::File)
        pendingCameraPath.value = null
        if (success && pending != null && pending.length() > 0L) {
            downscaleInPlace(pending)
            photos.add(pending.absolutePath)
        } else {
            pending?.delete()
        }
    }

    // Declared before assignment because launchCamera uses this launcher and the permission
    // callback in turn calls launchCamera.
    var cameraPermissionLauncher: ActivityResultLauncher<String>? = null
    fun launchCamera(userInvoked: Boolean) {
        // A fresh file is made on each attempt, and its path is stored before launching so the
        // result callback can find it.
        val file = newCounterPhotoFile(ctx, PHOTO_PREFIX)
        pendingCameraPath.value = file.absolutePath
        // On failure the pending path and file are cleared; a SecurityException asks for the
        // permission only on a user-started capture, and other errors are rethrown.
        runCatching { takePicture.launch(counterPhotoUri(ctx, file)) }
            .onFailure { error ->
                pendingCameraPath.value = null
                file.delete()
                // Only a user-started capture asks for the camera permission.
                when (error) {
                    is SecurityException ->
                        if (userInvoked) cameraPermissionLauncher?.launch(Manifest.permission.CAMERA)
                    is ActivityNotFoundException -> Unit
                    else -> throw error
                }
            }
    }
    // After a grant it retries with userInvoked false, so a second SecurityException cannot loop
    // into another request.
    cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchCamera(userInvoked = false)
    }

    // Accepts at most 5 minus the current count, e.g. 3 attached photos let 2 picks through, and 5
    // or more let none; failed copies are skipped.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        uris.take((5 - photos.size).coerceAtLeast(0)).forEach { uri ->
            val imported = copyIntoCounterCache(ctx, uri, PHOTO_PREFIX) ?: return@forEach
            photos.add(imported.absolutePath)
        }
    }

    // Reassigned on each recomposition so the callbacks capture this composition's launchers.
    state.launchCamera = { launchCamera(userInvoked = true) }
    state.launchPicker = { galleryLauncher.launch("image/*") }
    return state
}

/**
 * Keys double as category values, so "SupplierPayment" and "SupplierRefund" here drive
 * requiresTitle.
 */
internal fun presetsFor(type: CashMovementType): List<CashReasonPreset> {
    if (type == CashMovementType.CashOut) {
        return listOf(
            CashReasonPreset("SupplierPayment", R.string.cash_cat_supplier_payment),
            CashReasonPreset("Wages", R.string.cash_cat_wages),
            CashReasonPreset("PettyCash", R.string.cash_cat_petty_cash),
            CashReasonPreset("OwnerWithdrawal", R.string.cash_cat_owner_withdrawal),
            CashReasonPreset("Other", R.string.cash_cat_other)
        )
    }
    return listOf(
        CashReasonPreset("SupplierRefund", R.string.cash_cat_supplier_refund),
        CashReasonPreset("ExcessChangeReturn", R.string.cash_cat_excess_change),
        CashReasonPreset("CustomerCreditSettlement", R.string.cash_cat_credit_settlement),
        CashReasonPreset("Other", R.string.cash_cat_other)
    )
}
