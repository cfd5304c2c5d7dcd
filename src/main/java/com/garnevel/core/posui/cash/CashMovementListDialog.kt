/*
 * Shows a dialog listing the till's cash movements and their in, out and net totals. produceState
 * starts at null and then holds whatever load returns, so the body shows a spinner, then either an
 * empty message or a totals row followed by one row per movement. Each row's sign and colour come
 * from the movement type through addsToDrawer, not from the sign of the stored amount. The label
 * helpers are public so other screens can reuse them, while signed does the shared sign, symbol
 * and amount formatting.
 */
package com.garnevel.core.posui.cash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementType
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId

import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Lists the till's cash movements (when, who, what for) with in / out / net
 * totals; [load] supplies the movements.
 */
@Composable
fun CashMovementListDialog(load: suspend () -> List<CashMovement>, onDismiss: () -> Unit, today: LocalDate = LocalDate.now()) {
    // produceState has no keys, so load runs once when the dialog enters composition; passing a
    // different load lambda later does not reload the list.
    val movements by produceState<List<CashMovement>?>(null) { value = load() }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.automationId("cashMovementListDialog"),
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.automationId("btnCashMovementListClose"), content = ComposableSingletons.CashMovementListDialogKt.closeButton)
        },
        title = ComposableSingletons.CashMovementListDialogKt.listTitle,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Copied into a local val because the delegated state property cannot be smart
                // cast; the null and empty checks below rely on this single read.
                val list = movements
                when {
                    list == null -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                    list.isEmpty() -> Text(
                        stringResource(R.string.cash_list_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.automationId("cashMovementListEmpty"),
                    )
                    else -> {
                        // Totals are computed again on every recomposition of this branch from the
                        // full list.
                        val totals = CashMovementTotals.of(list)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Stat(stringResource(R.string.cash_list_total_in), signed(totals.moneyIn), IN_COLOR, Modifier.weight(1f))
                            // moneyOut is negated before formatting, so a positive out total such
                            // as 25 shows as a minus sign, the currency symbol and 25, matching
                            // the rows below.
                            Stat(stringResource(R.string.cash_list_total_out), signed(totals.moneyOut.negate()), OUT_COLOR, Modifier.weight(1f))
                            // Null colour makes Stat fall back to onSurface, because net can go
                            // either way and gets no in or out colour.
                            Stat(stringResource(R.string.cash_list_net), signed(totals.net), null, Modifier.weight(1f))
                        }
                        // Rows appear in the order load returned them; nothing here sorts them.
                        list.forEach { MovementRow(it, today) }
                    }
                }
            }
        },
    )
}

/**
 * One rounded total tile with a small label above a bold value; the caller supplies the weight
 * modifier so the three tiles share the row equally.
 */
@Composable
private fun Stat(label: String, value: String, color: Color?, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Text(value, color = color ?: MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun MovementRow(movement: CashMovement, date: LocalDate) {
    // The stored sign is ignored: a Drop of 50 or -50 both display as -50, and a CashIn of -50
    // displays as +50.
    val amount = if (movement.type.addsToDrawer) movement.amount.abs() else movement.amount.abs().negate()
    // Category, title and note share one detail line; blank parts are skipped.
    val category = cashCategoryLabel(movement.category)
    // Blank title or note become null and are dropped, and cashCategoryLabel already yields null
    // for a blank category; for example Wages, an empty title and a note of June join to the Wages
    // label, a dash, and June.
    val detailParts = listOfNotNull(category, movement.title?.ifBlank { null }, movement.note?.ifBlank { null })
    val detail = detailParts.joinToString(" - ")
    // A blank performer name is treated as missing, so the by line is hidden rather than shown
    // with an empty name.
    val biller = movement.performedByName?.ifBlank { null }
    Surface(
        modifier = Modifier.fillMaxWidth().automationId("cashMovement-" + movement.cashMovementId),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The fixed 76dp width keeps the type column aligned whether the label is a bare time
            // or a day and time.
            Text(
                cashMovementTimeLabel(movement, date),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.width(76.dp),
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(cashMovementTypeLabel(movement.type), fontWeight = FontWeight.Bold)
                if (detail.isNotEmpty()) {
                    // Long details are cut to two lines with an ellipsis so one movement cannot
                    // push the others down.
                    Text(detail, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                biller?.let {
                    Text(
                        stringResource(R.string.cash_list_by, it),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The same addsToDrawer test picks both the sign in amount and this colour, so they
            // always agree.
            Text(signed(amount), color = if (movement.type.addsToDrawer) IN_COLOR else OUT_COLOR, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The when is exhaustive over the enum, so a new CashMovementType will not compile until it gets a
 * string here.
 */
@Composable
@ReadOnlyComposable
fun cashMovementTypeLabel(type: CashMovementType): String = stringResource(
    when (type) {
        CashMovementType.TopUp -> R.string.cash_type_add_cash
        CashMovementType.CashIn -> R.string.cash_type_cash_in
        CashMovementType.CashOut -> R.string.cash_type_cash_out
        CashMovementType.Drop -> R.string.cash_type_drop_cash
    },
)

/** Amount colours for money going into and out of the drawer. */
private val IN_COLOR = Color(0xFF15803D)
/**
 * Also used for the in and out totals, so totals and rows share one colour scheme.
 */
private val OUT_COLOR = Color(0xFFB91C1C)

/**
 * Used when the movement falls on the given day; DAY_TIME adds day and month for older movements.
 */
private val TIME = DateTimeFormatter.ofPattern("HH:mm")
private val DAY_TIME = DateTimeFormatter.ofPattern("dd/MM HH:mm")
/**
 * TopUp and CashIn count as money into the drawer; CashOut and Drop count as money out.
 */
val CashMovementType.addsToDrawer: Boolean get() = this == CashMovementType.TopUp || this == CashMovementType.CashIn

/**
 * The localized label for a fixed category key; other values render
 * verbatim, and a missing or blank category gives null.
 */
@Composable
fun cashCategoryLabel(category: String?): String? {
    // Null, empty and whitespace-only categories all give null, which removes the category from
    // the detail line.
    if (category.isNullOrBlank()) return null
    // The else branch returns the raw key from the function itself, so stringResource below is
    // reached only for known keys.
    val res = when (category) {
        "PettyCash" -> R.string.cash_cat_petty_cash
        "ExcessChangeReturn" -> R.string.cash_cat_excess_change
        "SupplierPayment" -> R.string.cash_cat_supplier_payment
        "OwnerWithdrawal" -> R.string.cash_cat_owner_withdrawal
        "BakeryAdvanceRefund" -> R.string.cash_cat_bakery_advance_refund
        "SupplierRefund" -> R.string.cash_cat_supplier_refund
        "Wages" -> R.string.cash_cat_wages
        "BakeryAdvance" -> R.string.cash_cat_bakery_advance
        "CustomerCreditSettlement" -> R.string.cash_cat_credit_settlement
        "HomeOrderDeposit" -> R.string.cash_cat_home_order_deposit
        "HomeOrderPaymentRefund" -> R.string.cash_cat_home_order_payment_refund
        "HomeOrderDepositRefund" -> R.string.cash_cat_home_order_deposit_refund
        "Other" -> R.string.cash_cat_other
        else -> return category
    }
    return stringResource(res)
}

/**
 * Time only for movements of [today], day and time otherwise.
 */
fun cashMovementTimeLabel(m: CashMovement, today: LocalDate): String = m.timestamp.format(if (m.date == today) TIME else DAY_TIME)

/** Sign, currency symbol and formatted absolute amount; zero has no sign. */
@Composable
@ReadOnlyComposable
private fun signed(amount: BigDecimal): String {
    // signum gives -1, 0 or 1 whatever the scale, so 0.00 counts as zero and gets no sign.
    val sign = when (amount.signum()) {
        -1 -> "-"
        1 -> "+"
        else -> ""
    }
    // The absolute value is formatted so the minus sign is never doubled: -12.5 becomes the minus
    // sign, the currency symbol and the money format of 12.5.
    return sign + LocalCurrencySymbol.current + NumberFormats.money(amount.abs())
}
