/*
 * Builds the text tables and formatters that the shared settlement UI needs, turns the stock-ops
 * PIN check into a PinResolution, and shows a bottom sheet for recording a payout made away from
 * the till. The two remember functions read string resources on every composition. Their format
 * templates are wrapped in lambdas, remembered and keyed on the resolved text, so the lambdas stay
 * the same objects until that text changes. formatMoney and formatQuantity at the bottom supply
 * the money, qty and unitsLine entries. PayoutMethodSheet keeps the chosen method and reference in
 * local state, shows VendorBankDetails only for a bank transfer, and passes both values to
 * onConfirm.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.stockops.OffTillPayoutMethod
import com.garnevel.core.stockops.SettlementBucket
import com.garnevel.core.stockops.SettlementDetail
import com.garnevel.core.stockops.StockOpsApiClient
import com.garnevel.core.stockops.ui.PinResolution
import com.garnevel.core.stockops.ui.PinSheetStrings
import com.garnevel.core.stockops.ui.SettlementStrings
import com.garnevel.quickreceive.R
import java.math.BigDecimal
import java.text.NumberFormat

/**
 * Binds this app's string resources and formatters to the shared settlement UI.
 */

// ── Settlement strings + formatters ─────────────────────────────────────────────────────────

@Composable
fun rememberSettlementStrings(): SettlementStrings {
    // A bucket missing from this map gets an empty label, because bucketLabel applies orEmpty.
    val buckets = mapOf(
        SettlementBucket.Due to stringResource(R.string.settlement_bucket_due),
        SettlementBucket.Paid to stringResource(R.string.settlement_bucket_paid),
    )
    // These are the empty-list messages for each bucket, looked up the same way as the labels.
    val bucketEmpties = mapOf(
        SettlementBucket.Due to stringResource(R.string.settlement_empty_due),
        SettlementBucket.Paid to stringResource(R.string.settlement_empty_paid),
    )
    // Server status names to display labels; some reuse the bucket wording.
    val statuses = mapOf(
        "Open" to stringResource(R.string.settlement_status_not_due),
        "Closed" to stringResource(R.string.settlement_status_not_due),
        "Approved" to stringResource(R.string.settlement_bucket_due),
        "PaymentPending" to stringResource(R.string.settlement_payment_in_flight),
        "Paid" to stringResource(R.string.settlement_bucket_paid),
        "Settled" to stringResource(R.string.settlement_status_settled),
    )
    // units and approver are raw templates; the lambdas below fill in their placeholders with
    // String.format.
    val units = stringResource(R.string.settlement_units_line)
    val approver = stringResource(R.string.settlement_approved_by)
    // The maps are rebuilt on every composition, but remember compares keys with equals. Equal
    // contents therefore keep the same lambda instance until a resolved string changes.
    val bucketLabel = remember(buckets) { { bucket: SettlementBucket -> buckets[bucket].orEmpty() } }
    val bucketEmptyMessage = remember(bucketEmpties) { { bucket: SettlementBucket -> bucketEmpties[bucket].orEmpty() } }
    // Unknown statuses fall back to the raw value.
    val statusLabel = remember(statuses) { { raw: String -> statuses[raw] ?: raw } }
    // These are references to top-level functions that capture nothing, so they need no key.
    val money = remember { ::formatMoney }
    val quantity = remember { ::formatQuantity }
    // Values go in as openCount, delivered, sold. For example, 3, 12.500 and 10 become 3, "12.5"
    // and "10" through formatQuantity.
    val unitsLine = remember(units) {
        { openCount: Int, delivered: BigDecimal, sold: BigDecimal ->
            units.format(openCount, formatQuantity(delivered), formatQuantity(sold))
        }
    }
    // A null approver name becomes an empty string inside the template, not the word "null".
    val approvedBy = remember(approver) { { name: String? -> approver.format(name.orEmpty()) } }
    // The plain strings below are passed as they are resolved, with no remember, unlike the
    // lambdas above.
    return SettlementStrings(
        bucket = bucketLabel,
        emptyBucket = bucketEmptyMessage,
        status = statusLabel,
        money = money,
        qty = quantity,
        unitsLine = unitsLine,
        approvedBy = approvedBy,
        paymentInFlight = stringResource(R.string.settlement_payment_in_flight),
        offlineList = stringResource(R.string.settlement_offline_list),
        offlineActions = stringResource(R.string.settlement_offline_actions),
        recordPayment = stringResource(R.string.settlement_record_payment),
        delivered = stringResource(R.string.settlement_delivered),
        counted = stringResource(R.string.settlement_counted),
        posSold = stringResource(R.string.settlement_pos_sold),
        payable = stringResource(R.string.settlement_payable),
        undelivered = stringResource(R.string.settlement_undelivered),
        undeliveredAccepted = stringResource(R.string.settlement_undelivered_accepted),
        retry = stringResource(R.string.settlement_retry),
    )
}

// ── PIN sheet strings ───────────────────────────────────────────────────────────────────────

@Composable
fun rememberPinSheetStrings(): PinSheetStrings {
    // All PIN texts are resolved here, so a change of configuration updates them on the next
    // composition.
    val triesLeft = stringResource(R.string.settlement_pin_tries_left)
    val notAllowed = stringResource(R.string.settlement_pin_not_allowed)
    val locked = stringResource(R.string.settlement_pin_locked)
    val checking = stringResource(R.string.settlement_pin_checking)
    // The count fills the template, e.g. 2 gives the tries-left text for 2.
    val triesLeftMessage = remember(triesLeft) { { n: Int -> triesLeft.format(n) } }
    // The message given to this lambda is inserted into the not-allowed template unchanged.
    val notAllowedMessage = remember(notAllowed) { { msg: String -> notAllowed.format(msg) } }
    val unreachable = stringResource(R.string.settlement_pin_unreachable)
    return PinSheetStrings(
        lockedOut = locked,
        checking = checking,
        triesLeft = triesLeftMessage,
        notAllowed = notAllowedMessage,
        unreachable = unreachable,
    )
}

/** Resolves an employee PIN: unreachable when there is no client or the call fails, refused without an employee. */
suspend fun resolveEmployeePin(client: StockOpsApiClient?, pin: String): PinResolution {
    // With no client, no call is attempted and the outcome is Unreachable.
    if (client == null) return PinResolution.Unreachable
    // A thrown exception and a null result both end as Unreachable, so only a response that
    // actually arrives can lead to Refused or Proven.
    val result = runCatching { client.verifyPin(pin) }.getOrNull() ?: return PinResolution.Unreachable
    // A response without an employee means the PIN was checked and rejected. That is kept apart
    // from a transport failure.
    return when (val employee = result.employee) {
        null -> PinResolution.Refused
        else -> PinResolution.Proven(employee)
    }
}

// ── Off-till payout method ──────────────────────────────────────────────────────────────────

/**
 * Names the off-till payout method and an optional reference. Cash is not offered here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayoutMethodSheet(
    busy: Boolean,
    settlement: SettlementDetail?,
    onDismiss: () -> Unit,
    onConfirm: (OffTillPayoutMethod, String?) -> Unit,
) {
    // BankTransfer is preselected, so the bank details show as soon as the sheet opens. Both
    // states last only while the sheet stays in composition.
    var method by remember { mutableStateOf(OffTillPayoutMethod.BankTransfer) }
    var reference by remember { mutableStateOf("") }
    // A method missing from this map gets a chip with an empty label.
    val labels = mapOf(
        OffTillPayoutMethod.BankTransfer to stringResource(R.string.settlement_payout_bank),
        OffTillPayoutMethod.Qr to stringResource(R.string.settlement_payout_qr),
        OffTillPayoutMethod.Cheque to stringResource(R.string.settlement_payout_cheque),
        OffTillPayoutMethod.Other to stringResource(R.string.settlement_payout_other),
    )
    // The reference is optional; a blank one is passed on as null.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Children are spaced 12dp apart, with extra bottom padding below the confirm button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.settlement_payout_method_title),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // This note tells the user that cash is handled at the till. No cash chip is offered,
            // because the chips come from OffTillPayoutMethod.
            Text(
                stringResource(R.string.settlement_cash_is_till_only),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip for each enum entry, in declaration order, so a new method
                // gets a chip without further changes here.
                for (candidate in OffTillPayoutMethod.entries) {
                    FilterChip(
                        selected = candidate == method,
                        onClick = { method = candidate },
                        label = { Text(labels[candidate].orEmpty()) },
                    )
                }
            }
            // Show the vendor's registered bank details for a bank transfer.
            if (method == OffTillPayoutMethod.BankTransfer) {
                // A null settlement is allowed; VendorBankDetails then shows the no-bank notice.
                VendorBankDetails(settlement)
            }
            OutlinedTextField(
                value = reference,
                onValueChange = { reference = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(stringResource(R.string.settlement_payout_reference_field)) },
            )
            // A reference of only spaces is sent as null. Any other text is sent unchanged,
            // including leading or trailing spaces. The button is disabled while busy is true.
            Button(
                onClick = { onConfirm(method, reference.ifBlank { null }) },
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
                enabled = !busy,
            ) {
                Text(stringResource(R.string.settlement_payout_record_action))
            }
        }
    }
}

/** The vendor's registered bank line, or an explicit notice when there is none to act on. */
@Composable
private fun VendorBankDetails(settlement: SettlementDetail?) {
    // The notice shows when the settlement is null or hasBankDetails is false or null.
    val hasBank = settlement?.hasBankDetails == true
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.settlement_payout_bank_details),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
        )
        // The notice uses the error colour to mark that there are no bank details to act on.
        if (!hasBank) {
            Text(
                stringResource(R.string.settlement_payout_bank_none),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.error,
            )
        } else {
            // A bank name that is null or blank is left out. The account number is always shown in
            // this branch, as empty text when it is null.
            settlement?.bankName?.takeUnless { it.isBlank() }?.let { Text(it, fontSize = 14.sp) }
            Text(
                settlement?.bankAccountNo.orEmpty(),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            // The account name follows the same rule as the bank name: blank or null values are
            // skipped.
            settlement?.bankAccountName?.takeUnless { it.isBlank() }?.let {
                Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

// ── Formatting ──────────────────────────────────────────────────────────────────────────────

private fun formatMoney(value: java.math.BigDecimal): String =
    NumberFormat.getNumberInstance().apply {
        // This uses the default locale's grouping and separators with exactly two decimals. In an
        // English locale, 1234.5 gives "1,234.50". Rounding is NumberFormat's default half-even,
        // so 2.345 gives "2.34".
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }.format(value)

/**
 * Trailing zeros are dropped and scientific notation is avoided: 12.500 gives "12.5" and 100 gives
 * "100". There is no grouping and no locale formatting.
 */
private fun formatQuantity(value: java.math.BigDecimal): String =
    value.stripTrailingZeros().toPlainString()
