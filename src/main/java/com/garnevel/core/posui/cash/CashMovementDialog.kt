/*
 * Builds the cash-in/cash-out counter dialog from a state holder created by
 * rememberCashMovementState, which owns every editable value. The dialog only reads that state and
 * forwards keypad, chip, text and photo events to its methods. The drawer balance line appears
 * only when a balance source is given, and the state supplies its pending, balance and over-drawer
 * flags. When the state reports a possible duplicate, CashInDuplicateDialog is composed on top of
 * the counter and its two choices go back to the state. The cancel button, like any other
 * dismissal, discards parked photos before calling onDismiss.
 */
package com.garnevel.core.posui.cash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.MoneyKeypad
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId
import java.math.BigDecimal
import java.time.format.DateTimeFormatter

/**
 * Counter modal for a movement: a live amount, a drawer-balance line when [availableCash] is given, the
 * [MoneyKeypad], a reason-category chip grid when [CashReq.requireReason] is set, a title and a note, and a
 * photo strip tied to this movement. Dismissing discards the parked photos. A possible duplicate found by
 * [findDuplicate] opens [CashInDuplicateDialog].
 */
@Composable
fun CashMovementDialog(
    req: CashReq,
    onConfirm: (CashCapture) -> Unit,
    onDismiss: () -> Unit,
    availableCash: (suspend () -> BigDecimal)? = null,
    findDuplicate: (suspend (CashCapture) -> CashMovement?)? = null,
) {
    // The state is built from the request and the three callbacks, so confirming, reading the
    // balance and looking for duplicates all run inside it; everything below is a snapshot of it
    // for this composition.
    val state = rememberCashMovementState(req, onConfirm, availableCash, findDuplicate)
    val amountText = state.amountText
    val category = state.category
    val movementTitle = state.movementTitle
    val note = state.note
    val photos = state.photos
    val reasonPresets = state.presets
    val requiresTitle = state.requiresTitle
    val drawerBalance = state.cashInDrawer
    val checkingDrawer = state.drawerPending
    val overDrawer = state.overDrawer
    // Confirm needs the state's own validity and no check in flight, so the button stays off while
    // state.checking is true, even if the inputs are complete.
    val confirmEnabled = state.canConfirm && !state.checking

    AlertDialog(
        onDismissRequest = {
            state.discardPhotos()
            onDismiss()
        },
        modifier = Modifier.automationId("cashDialog"),
        confirmButton = {
            TextButton(
                onClick = state::confirm,
                enabled = confirmEnabled,
                modifier = Modifier.automationId("btnCashConfirm"),
                content = ComposableSingletons.CashMovementDialogKt.recordButton,
            )
        },
        dismissButton = {
            TextButton(
                onClick = {
                    state.discardPhotos()
                    onDismiss()
                },
                content = ComposableSingletons.CashMovementDialogKt.cancelButton,
            )
        },
        title = { Text(req.title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Live amount box.
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // An empty amount still shows a figure: with no keys pressed the box reads the
                    // currency symbol followed by "0", not the symbol alone.
                    Text(
                        text = "${LocalCurrencySymbol.current}${amountText.ifEmpty { "0" }}",
                        style = MaterialTheme.typography.displaySmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .padding(horizontal = 18.dp, vertical = 12.dp)
                            .automationId("cashAmount"),
                    )
                }

                // With no availableCash source the line is left out entirely, not shown empty, so
                // the drawer flags are ignored here.
                if (availableCash != null) DrawerBalanceLine(drawerBalance, checkingDrawer, overDrawer)

                MoneyKeypad(
                    onKey = state::key,
                    onDelete = state::deleteKey,
                    modifier = Modifier.fillMaxWidth(),
                )

                if (req.requireReason) {
                    Text(stringResource(R.string.cash_reason), style = MaterialTheme.typography.labelLarge)
                    // Presets are laid out two per row; for example five presets give rows of 2, 2
                    // and 1, and the final single chip gets the spacer below.
                    for (pair in reasonPresets.chunked(2)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            for (preset in pair) {
                                // A chip is selected only when its value equals the state's
                                // category, and clicks go through toggleCategory, so the state
                                // decides whether a second tap clears the choice.
                                FilterChip(
                                    selected = category == preset.value,
                                    onClick = { state.toggleCategory(preset.value) },
                                    label = { Text(stringResource(preset.labelRes), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                    colors = FilterChipDefaults.filterChipColors(),
                                    modifier = Modifier.weight(1f).automationId("cashReason_${preset.value}"),
                                )
                            }
                            // Keeps a lone chip in the last row at half width.
                            if (pair.size == 1) Box(Modifier.weight(1f))
                        }
                    }
                }

                // The title is always shown, but only marked as an error when the state requires
                // it and it is blank; whitespace-only text counts as blank.
                OutlinedTextField(
                    value = movementTitle,
                    onValueChange = state::typeTitle,
                    label = { Text(stringResource(if (requiresTitle) R.string.cash_title_required else R.string.cash_title)) },
                    placeholder = { Text(stringResource(if (req.type == CashMovementType.CashOut) R.string.cash_title_hint_out else R.string.cash_title_hint_in)) },
                    singleLine = true,
                    isError = requiresTitle && movementTitle.isBlank(),
                    modifier = Modifier.fillMaxWidth().automationId("cashTitle"),
                )
                OutlinedTextField(
                    value = note,
                    onValueChange = state::typeNote,
                    label = ComposableSingletons.CashMovementDialogKt.noteLabel,
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth().automationId("cashNote"),
                )

                // The photo strip holds no state of its own: the list comes from the state and
                // remove, capture and pick all go back to it, under the two button ids given here.
                CounterPhotoStrip(photos, stringResource(R.string.cash_photos), "btnCashPhoto", "btnCashPhotoPick", state::removePhoto, state::capturePhoto, state::pickPhotos)
            }
        },
    )

    // Only the first part of the duplicate pair, the clashing movement, is used here.
    // remember(state) keeps both callbacks the same object across recompositions while the state
    // holder stays the same.
    state.duplicate?.let { (hit, _) ->
        CashInDuplicateDialog(
            existing = hit,
            onRecordAnyway = remember(state) { state::recordAnyway },
            onGoBack = remember(state) { state::goBack },
        )
    }
}

/**
 * The drawer balance reference under the counter's amount. While the read is pending it shows the
 * checking text; when the balance is unknown it shows nothing; otherwise it shows the cash in the drawer,
 * drawn in the error color with a `cash_over_drawer` warning when the amount exceeds it.
 */
@Composable
private fun DrawerBalanceLine(cashInDrawer: BigDecimal?, drawerPending: Boolean, overDrawer: Boolean) {
    // The pending case is tested first, so while a read is running the checking text replaces any
    // balance the state may still hold.
    when {
        drawerPending -> {
            Text(
                stringResource(R.string.cash_drawer_checking),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.automationId("cashDrawerPending"),
            )
        }
        // An unknown balance that is not pending falls through both branches and draws nothing.
        cashInDrawer != null -> {
            // Label and amount share one color, so the whole balance row turns to the error color
            // together when the amount is over the drawer.
            val balanceColor = if (overDrawer) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().automationId("cashDrawerBalance"),
                ) {
                    Text(stringResource(R.string.cash_in_drawer), style = MaterialTheme.typography.labelMedium, color = balanceColor)
                    MoneyText(cashInDrawer, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold), color = balanceColor)
                }
                // The warning line appears only alongside a known balance; when the balance is
                // null the over-drawer flag has nothing to show under.
                if (overDrawer) Text(
                    stringResource(R.string.cash_over_drawer),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.automationId("cashOverDrawer"),
                )
            }
        }
    }
}

/**
 * The duplicate-Cash-in confirm dialog: names the clashing [existing] movement (kind, amount, time and
 * title when it has one) and offers "Record anyway" against "Go back".
 */
@Composable
internal fun CashInDuplicateDialog(
    existing: CashMovement,
    onRecordAnyway: () -> Unit,
    onGoBack: () -> Unit,
) {
    // Only TopUp is named as a top-up; any other type is described as a cash-in.
    val kind = stringResource(
        if (existing.type == CashMovementType.TopUp) R.string.cash_kind_topup else R.string.cash_kind_cashin,
    )
    // The amount is built with the same symbol-plus-number form as the counter, rounded to the
    // decimal places set by LocalMoneyDecimalPlaces.
    val amount = "${LocalCurrencySymbol.current}${NumberFormats.money(existing.amount, LocalMoneyDecimalPlaces.current)}"
    // The pattern gives a 12-hour time with no leading zero, for example 14:05 becomes 2:05 PM.
    // The AM/PM text follows the default locale.
    val time = existing.timestamp.format(DateTimeFormatter.ofPattern("h:mm a"))
    // A blank or whitespace-only title counts as no title, so the shorter body without the title
    // is used.
    val title = existing.title?.takeIf { it.isNotBlank() }
    val body = if (title != null) {
        stringResource(R.string.cash_duplicate_body_titled, kind, amount, title, time)
    } else {
        stringResource(R.string.cash_duplicate_body, kind, amount, time)
    }
    // Tapping outside the dialog counts as going back, so only the explicit button records the
    // duplicate.
    AlertDialog(
        onDismissRequest = onGoBack,
        modifier = Modifier.automationId("cashDuplicateDialog"),
        confirmButton = {
            TextButton(onClick = onRecordAnyway, modifier = Modifier.automationId("btnCashDuplicateRecord"), content = ComposableSingletons.CashMovementDialogKt.duplicateRecordButton)
        },
        dismissButton = {
            TextButton(onClick = onGoBack, modifier = Modifier.automationId("btnCashDuplicateBack"), content = ComposableSingletons.CashMovementDialogKt.duplicateBackButton)
        },
        title = ComposableSingletons.CashMovementDialogKt.duplicateTitle,
        text = { Text(body) },
    )
}

/**
 * Whether an amount fits within the drawer balance. An unknown balance always passes; otherwise
 * amount ≤ balance passes (`compareTo`: "1.00" ≤ "1.0").
 */
internal fun withinDrawer(amount: BigDecimal, cashInDrawer: BigDecimal?): Boolean =
    cashInDrawer == null || amount <= cashInDrawer
