package com.garnevel.core.posui.cash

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.platform.LocalContext
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.posui.R
import java.io.File
import java.math.BigDecimal

private const val PHOTO_PREFIX = "cash"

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
    val selectedPresetKey = rememberSaveable { mutableStateOf<String?>(null) }
    val note = rememberSaveable { mutableStateOf("") }
    val reason = rememberSaveable { mutableStateOf("") }
    // A custom saver keeps the attached photo paths across recreation and process death.
    val photos = rememberSaveable(saver = photoListSaver) { mutableListOf<String>().toMutableStateList() }
    // This is saveable because the camera result can arrive in a recreated composition, which
    // still needs the target path to keep or delete the file.
    val pendingCameraPath = rememberSaveable { mutableStateOf<String?>(null) }

    // Without a source the drawer cash is known to be unavailable; otherwise it stays null until loaded.
    val drawerCash = produceState<DrawerCash?>(
        initialValue = if (availableCash == null) DrawerCash(null) else null,
        key1 = availableCash
    ) {
        if (availableCash == null) return@produceState
        // If loading fails, the drawer cash becomes DrawerCash(null), the same as having no
        // source, rather than staying null forever.
        value = DrawerCash(runCatching { availableCash() }.getOrNull())
    }

    // The state is built once per req, so it reads these holders to always call the latest
    // lambdas.
    val findDuplicateState = rememberUpdatedState(findDuplicate)
    val onConfirmState = rememberUpdatedState(onConfirm)

    val state = remember(req) {
        CashMovementState(
            req = req,
            scope = scope,
            amount = amount,
            selectedPresetKey = selectedPresetKey,
            note = note,
            reason = reason,
            photos = photos,
            drawerCash = drawerCash,
            hasAvailableCash = availableCash != null,
            findDuplicateState = findDuplicateState,
            onConfirmState = onConfirmState
        )
    }

    // The path is cleared before checking the result. A cancelled or failed capture, or an empty
    // file, gets deleted instead of attached.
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

    // This is declared ahead of launchCamera so the permission callback, registered below, can
    // call back into it.
    var cameraPermissionLauncher: ActivityResultLauncher<String>? = null
    fun launchCamera(userInvoked: Boolean) {
        val file = newCounterPhotoFile(ctx, PHOTO_PREFIX)
        pendingCameraPath.value = file.absolutePath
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
    // Retrying after a grant passes userInvoked = false, so another SecurityException never asks
    // for the permission again.
    cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchCamera(userInvoked = false)
    }

    // At most five photos in total are kept. With five already attached, nothing is imported, and
    // URIs that fail to copy are skipped.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        uris.take(5 - photos.size).forEach { uri ->
            val imported = copyIntoCounterCache(ctx, uri, PHOTO_PREFIX) ?: return@forEach
            photos.add(imported.absolutePath)
        }
    }

    // Reassigned on every composition so the state always holds the current launchers.
    state.launchCamera = { launchCamera(userInvoked = true) }
    state.launchPicker = { galleryLauncher.launch("image/*") }
    return state
}

/**
 * Only CashOut has its own list. Every other type gets the cash-in list.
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
