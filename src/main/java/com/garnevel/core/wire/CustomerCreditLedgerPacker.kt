/*
 * Writes a CustomerCreditLedger to a MessagePack stream as a map, using the same PascalCase keys
 * as the JSON codec. Fields are added to an EntityMapWriter in a fixed order, and writeTo then
 * sends them to this packer.
 */
package com.garnevel.core.wire

import com.garnevel.core.model.CustomerCreditLedger
import org.msgpack.core.MessagePacker

fun MessagePacker.packCustomerCreditLedger(row: CustomerCreditLedger) {
    val w = EntityMapWriter()
    w.guid("CustomerCreditLedgerId", row.customerCreditLedgerId)
    w.guid("CustomerId", row.customerId)
    w.str("CustomerName", row.customerName)
    w.guid("StoreId", row.storeId)
    w.guid("ReceiptId", row.receiptId)
    w.str("ReceiptNo", row.receiptNo)
    w.enumCs("EntryType", row.entryType)
    w.enumCs("Status", row.status)
    w.decimal("Amount", row.amount)
    w.dateOnly("Date", row.date)
    w.dateOnly("DueDate", row.dueDate)
    w.dateTimeOffset("Timestamp", row.timestamp)
    w.guid("SettlementGroupId", row.settlementGroupId)
    w.guid("CashMovementId", row.cashMovementId)
    w.str("Note", row.note)
    w.writeTo(this)
}
