/*
 * Builds the till's action controls in Compose: a header slot with an optional saved-tickets
 * button and an overflow button, and a modal bottom sheet that lists the till actions.
 * LiteTillActionsSheet wraps LiteTillActionsContent in a ModalBottomSheet and passes every
 * argument through unchanged, so the same rows could be hosted elsewhere. In both places a null
 * handler hides its button or row, while savedCount only controls the badges. Each clickable
 * element carries an automationId tag.
 */
package com.garnevel.core.liteui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ListAlt
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.SaveAs
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.posui.automationId

/*
 * Shared actions for the lite till header.
 *  - header: visible [saved tickets] (badge) + ⋮ [more] → the actions sheet;
 *  - sheet rows: [save ticket] · [saved tickets] (+count) ·
 *    [extra] · [lock] · [close].
 */

/** Header end-slot content: visible saved-ticket button (hidden when there is
 *  no [onSavedTickets]) plus the ⋮ overflow. */
@Composable
internal fun LiteTillHeaderActions(
    savedCount: Int,
    onSavedTickets: (() -> Unit)?,
    onMore: () -> Unit,
) {
    // The null check alone decides whether the button appears, so with savedCount 0 the button
    // still shows, just without a badge.
    if (onSavedTickets != null) {
        BadgedBox(
            badge = {
                if (savedCount > 0) Badge(Modifier.automationId("savedTicketBadge"), containerColor = LocalLitePalette.current.primary) {
                    Text(savedCount.toString())
                }
            },
        ) {
            IconButton(onClick = onSavedTickets, modifier = Modifier.automationId("btnSavedTickets"), content = savedTicketsIconLambda)
        }
    }
    // The overflow button is always shown, whatever the other arguments are.
    IconButton(onClick = onMore, modifier = Modifier.automationId("btnTillMore"), content = moreIconLambda)
}

/**
 * The till "More"/actions bottom sheet. `onSaveTicket == null` hides the save
 * row, `onSavedTickets == null` the saved-tickets row. Additional rows come
 * through the [extra] slot, placed before lock and close.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LiteTillActionsSheet(
    tillNo: String,
    onDismiss: () -> Unit,
    onSaveTicket: (() -> Unit)?,
    savedCount: Int,
    onSavedTickets: (() -> Unit)?,
    onLock: () -> Unit,
    onClose: () -> Unit,
    extra: @Composable ColumnScope.() -> Unit = emptyColumnContentLambda,
) {
    // skipPartiallyExpanded = true opens the sheet at full height instead of stopping halfway.
    // onDismiss covers swipe-down and scrim taps only, because row clicks do not close the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        LiteTillActionsContent(
            tillNo = tillNo,
            onSaveTicket = onSaveTicket,
            savedCount = savedCount,
            onSavedTickets = onSavedTickets,
            onLock = onLock,
            onClose = onClose,
            extra = extra,
        )
    }
}

/**
 * The till More-sheet body: a title followed by [DropdownMenuItem] rows.
 * Rows call their handlers directly; dismissing any host is left to the caller.
 */
@Composable
internal fun LiteTillActionsContent(
    tillNo: String,
    onSaveTicket: (() -> Unit)?,
    savedCount: Int,
    onSavedTickets: (() -> Unit)?,
    onLock: () -> Unit,
    onClose: () -> Unit,
    extra: @Composable ColumnScope.() -> Unit,
) {
    // verticalScroll lets the rows scroll when the extra rows push them past the sheet's height.
    // navigationBarsPadding keeps the last row clear of the system navigation bar.
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        // A blank tillNo, meaning empty or whitespace only, falls back to the generic title.
        // Otherwise the number is formatted into the till-number string.
        Text(
            if (tillNo.isBlank()) stringResource(R.string.lui_till_more) else stringResource(R.string.lui_till_number, tillNo),
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
        )
        // Only the presence of onSaveTicket decides whether this row appears.
        if (onSaveTicket != null) DropdownMenuItem(
            text = saveTicketTextLambda,
            leadingIcon = pauseIconLambda,
            onClick = onSaveTicket,
            modifier = Modifier.automationId("tillMoreSave"),
        )
        // This row follows the header rule: it shows even with a count of 0, and the trailing
        // badge appears only above 0. Unlike the header badge, this badge has no automationId.
        if (onSavedTickets != null) {
            DropdownMenuItem(
                text = savedTicketsTextLambda,
                leadingIcon = bookmarkIconLambda,
                trailingIcon = {
                    if (savedCount > 0) Badge(containerColor = LocalLitePalette.current.primary) { Text(savedCount.toString()) }
                },
                onClick = onSavedTickets,
                modifier = Modifier.automationId("tillMoreSaved"),
            )
        }
        // The extra content runs in this ColumnScope, so its rows stack between saved tickets and
        // lock.
        extra()
        // The lock and close rows are always shown and always come last, lock before close.
        DropdownMenuItem(
            text = lockTillTextLambda,
            leadingIcon = lockIconLambda,
            onClick = onLock,
            modifier = Modifier.automationId("tillMoreLock"),
        )
        DropdownMenuItem(
            text = closeTillTextLambda,
            leadingIcon = pointOfSaleIconLambda,
            onClick = onClose,
            modifier = Modifier.automationId("tillMoreClose"),
        )
    }
}
