/*
 * Reads menu dishes from a file through the API and maps each of the four read outcomes to a photo
 * step and a scan phase, both handed to finishRead. Only a successful read adds rows, and nextKey
 * advances by their count so keys stay unique across repeated reads.
 */
package com.garnevel.core.litemenu

import com.garnevel.core.designsystem.components.MenuScanErrorKind
import com.garnevel.core.designsystem.components.MenuScanPhase
import com.garnevel.core.designsystem.components.MenuScanProgressRules

internal suspend fun AddDishesModel.readItemsFromFile(
    api: LiteMenuApi,
    bytes: ByteArray,
    fileName: String,
    mime: String,
    carried: List<ReadRow>,
) = when (val result = api.readItems(bytes, fileName, mime)) {
    is MenuReadResult.Read -> {
        // New rows get fresh keys and are appended to the rows already kept.
        val rows = AddPlan.rowsOf(result.dishes, nextKey).also { nextKey += it.size }
        // With 2 carried rows and 3 new ones, kept has 5 rows, with the carried rows first.
        val kept = carried + rows
        // An empty read only fails when no carried rows remain; otherwise the carried rows go back
        // to Review.
        if (kept.isEmpty()) finishRead(
            PhotoStep.Failed(offline = false, reason = "NothingRead"),
            MenuScanProgressRules.fail(MenuScanErrorKind.NothingRead),
        ) else finishRead(PhotoStep.Review(kept, result.credit), MenuScanPhase.Idle)
    }

    // No credit for the read: the rows already kept stay on the sheet.
    is MenuReadResult.NoCredit ->
        finishRead(PhotoStep.NoCredit(result, api.credit().getOrNull(), carried), MenuScanPhase.Idle)

    is MenuReadResult.Refused -> finishRead(
        PhotoStep.Failed(offline = false, reason = result.reason),
        MenuScanProgressRules.fail(MenuScanErrorKind.ServerFailed),
    )

    // Offline is matched as a single value and carries no reason, so the failure is only flagged
    // offline.
    MenuReadResult.Offline -> finishRead(
        PhotoStep.Failed(offline = true, reason = null),
        MenuScanProgressRules.fail(MenuScanErrorKind.Offline),
    )
}
