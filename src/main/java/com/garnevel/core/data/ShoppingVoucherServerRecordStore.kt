/*
 * Stores server-authoritative records under a scope: cash movements go into the cash mirror and
 * the journal, and customer credit ledger entries go into the journal along with the customer's
 * receivable balance. Each write runs inside one database transaction, so the journal row and its
 * companion row commit together or not at all. A record may be re-applied only when it agrees with
 * what is already stored on its key fields. Any disagreement throws and rolls back the whole
 * transaction.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.CashMovement
import com.garnevel.core.wire.CustomerCreditLedgerCodec
import java.math.BigDecimal
import java.util.UUID

/** Applies server shopping-voucher/customer records. */
class ShoppingVoucherServerRecordStore(private val db: GarneVelDatabase) {
    /**
     * Returns the journaled JSON for scope, entity and id, or null when none is stored.
     */
    fun json(scope: String, entity: String, id: UUID) = db.shoppingVoucherJournalQueries.selectServerRecord(scope, entity, id.toString()).executeAsOneOrNull()

    /** Apply one authoritative cash movement and its JSON atomically. */
    fun cash(scope: String, row: CashMovement, json: String) {
        db.transaction {
            db.cashMovementMirrorQueries.selectById(row.cashMovementId.toString()).executeAsOneOrNull()
                ?.let {
                    // Amounts are compared with compareTo, so 5.0 and 5.00 count as equal.
                    require(it.salesTillId == row.salesTillId.toString() &&
                        it.movementType == row.type.name &&
                        BigDecimal(it.amount).compareTo(row.directAmount) == 0 &&
                        it.category == row.category) { "Authoritative voucher cash movement conflicts with a local row" }
                }
            db.cashMovementMirrorQueries.insert(
                row.cashMovementId.toString(), row.salesTillId.toString(), row.type.name,
                row.directAmount.toPlainString(), row.note, row.timestamp.toString(),
                row.date.toString(), row.performedById?.toString(), row.performedByName, 1L,
                row.category, row.title, row.referenceNo, "[]", 0L,
            )
            // The journal entry shares the transaction with the mirror insert.
            db.shoppingVoucherJournalQueries.upsertServerRecord(scope, "CashMovement", row.cashMovementId.toString(), json)
        }
    }

    fun credit(scope: String, id: UUID, customerId: UUID, json: String, currentBalance: BigDecimal) {
        db.transaction {
            val row = CustomerCreditLedgerCodec.decode(json)
            // The decoded entry must belong to the given id and customer.
            require(row.customerCreditLedgerId == id && row.customerId == customerId)
            // Other fields of an earlier version may differ, but customer, receipt, store, amount
            // and entry type must not.
            json(scope, "CustomerCreditLedger", id)?.let {
                val old = CustomerCreditLedgerCodec.decode(it)
                require(old.customerId == customerId && old.receiptId == row.receiptId &&
                    old.storeId == row.storeId && old.amount.compareTo(row.amount) == 0 && old.entryType == row.entryType)
            }
            val customerStore = CustomerStore(db)
            // A missing customer throws before anything is written.
            val customer = requireNotNull(customerStore.getById(customerId))
            db.shoppingVoucherJournalQueries.upsertServerRecord(scope, "CustomerCreditLedger", id.toString(), json)
            // The receivable balance is taken from the caller, not computed from the entry's
            // amount.
            customerStore.upsert(customer.copy(currentArBalance = currentBalance))
        }
    }
}
