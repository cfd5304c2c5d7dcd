/*
 * Turns each domain record into a MessagePack value by feeding its fields, under fixed wire key
 * names, into a fresh EntityMapWriter and ending with writeTo on the receiving MessagePacker.
 * Every top-level packer starts with the same four sync keys (SyncStatus, LastSyncDirection,
 * DrainedTimestamp, LastSyncError) before its own fields, while the nested line packers carry only
 * their own fields. Child collections go through objArray with a per-element packer reference, so
 * a StallDay pulls in its items, expenses, events, payments and cash counts, and each item in turn
 * pulls in its recipe lines. Enum fields are sent through their cs value. Beyond copying fields,
 * the only logic is an attachment filter, a timestamp fallback, a conditional witness pair and a
 * hand-written nullable boolean.
 */
package com.garnevel.core.wire

import com.garnevel.core.model.CancellationLog
import com.garnevel.core.model.CashDenomination
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.CashMovementAttachment
import com.garnevel.core.model.Product
import com.garnevel.core.model.QueueTicket
import com.garnevel.core.model.StallDay
import com.garnevel.core.model.StallDayEvent
import com.garnevel.core.model.StallDayExpense
import com.garnevel.core.model.StallDayItem
import com.garnevel.core.model.StallDayPayment
import com.garnevel.core.model.StallRecipeLine
import com.garnevel.core.model.StockTake
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.TillStockMovement
import com.garnevel.core.model.TillStockTransfer
import com.garnevel.core.model.TillStockTransferItem

import java.time.OffsetDateTime

import org.msgpack.core.MessagePacker

/**
 * Writes one stock-take record with ExpectedUnit, CountedUnit and VarianceUnit copied as stored,
 * so a record with expected 10 and counted 8 goes out with whatever variance it already holds
 * rather than one worked out here; the same holds for MovedInSinceClose and MovedOutSinceClose.
 */
fun MessagePacker.packStockTake(s: StockTake) {
    EntityMapWriter()
        .enumCs("SyncStatus", s.syncStatus.cs)
        .enumCs("LastSyncDirection", s.lastSyncDirection.cs)
        .dateTimeOffset("DrainedTimestamp", s.drainedTimestamp)
        .str("LastSyncError", s.lastSyncError)
        .guid("StockTakeId", s.stockTakeId)
        .guid("ProductId", s.productId)
        .guid("StoreId", s.storeId)
        .str("ProductCode", s.productCode)
        .str("Name", s.name)
        .str("ProductCategory", s.productCategory)
        .str("Location", s.location)
        .decimal("Unit", s.unit)
        .decimal("ExpectedUnit", s.expectedUnit)
        .decimal("CountedUnit", s.countedUnit)
        .decimal("VarianceUnit", s.varianceUnit)
        .decimal("CostPrice", s.costPrice)
        .enumCs("Status", s.status.cs)
        .guid("InventoryAdjustmentId", s.inventoryAdjustmentId)
        .dateOnly("ClosingDate", s.closingDate)
        .dateTimeOffset("Timestamp", s.timestamp)
        .str("TakenBy", s.takenBy)
        .dateTimeOffset("SubmittedAt", s.submittedAt)
        .str("SubmittedBy", s.submittedBy)
        .str("BatchNo", s.batchNo)
        .str("SerialNo", s.serialNo)
        .str("Note", s.note)
        .dateTimeOffset("CountedAt", s.countedAt)
        .decimal("PhysicalCount", s.physicalCount)
        .decimal("MovedInSinceClose", s.movedInSinceClose)
        .decimal("MovedOutSinceClose", s.movedOutSinceClose)
        .guid("TakenByEmployeeId", s.takenByEmployeeId)
        .bool("IsCountContribution", s.isCountContribution)
        .bool("ReplacesExistingCounts", s.replacesExistingCounts)
        .dateOnly("ReplacesCountsFrom", s.replacesCountsFrom)
        .writeTo(this)
}

/**
 * Writes a catalogue product; Type, UomType and TrackingMode go out through their cs values, and
 * Selling, Buying and the three stock levels use the same decimal helper as every other amount in
 * this file.
 */
fun MessagePacker.packProduct(p: Product) {
    EntityMapWriter()
        .enumCs("SyncStatus", p.syncStatus.cs)
        .enumCs("LastSyncDirection", p.lastSyncDirection.cs)
        .dateTimeOffset("DrainedTimestamp", p.drainedTimestamp)
        .str("LastSyncError", p.lastSyncError)
        .guid("ProductId", p.productId)
        .str("Name", p.name)
        .str("Code", p.code)
        .str("Sku", p.sku)
        .str("Description", p.description)
        .bool("IsDiscontinued", p.isDiscontinued)
        .enumCs("Type", p.type.cs)
        .str("Brand", p.brand)
        .str("Category", p.category)
        .str("SubCategory", p.subCategory)
        .str("ImageStoreId", p.imageStoreId)
        .str("Color", p.color)
        .decimal("Selling", p.selling)
        .decimal("Buying", p.buying)
        .guid("TaxId", p.taxId)
        .bool("TrackInventory", p.trackInventory)
        .bool("IsTillControlled", p.isTillControlled)
        .enumCs("UomType", p.uomType.cs)
        .enumCs("TrackingMode", p.trackingMode.cs)
        .decimal("LowStockLevel", p.lowStockLevel)
        .decimal("HighStockLevel", p.highStockLevel)
        .decimal("ReorderQuantity", p.reorderQuantity)
        .writeTo(this)
}

/**
 * Writes a stall day together with its children: Items, Expenses, Events, OpeningCashCounts,
 * ClosingCashCounts and Payments are each packed element by element through the helpers below, and
 * OrderRequestIds goes through guidArray. Totals such as CashTotal, QrTotal, ExpectedRevenue and
 * CashCounted are sent as held on the record and are not summed from Payments, Items or the cash
 * counts here.
 */
fun MessagePacker.packStallDay(s: StallDay) {
    EntityMapWriter()
        .enumCs("SyncStatus", s.syncStatus.cs)
        .enumCs("LastSyncDirection", s.lastSyncDirection.cs)
        .dateTimeOffset("DrainedTimestamp", s.drainedTimestamp)
        .str("LastSyncError", s.lastSyncError)
        .guid("StallDayId", s.stallDayId)
        .guid("StoreId", s.storeId)
        .dateOnly("Date", s.date)
        .enumCs("Status", s.status.cs)
        .decimal("CashTotal", s.cashTotal)
        .decimal("QrTotal", s.qrTotal)
        .decimal("ExpectedRevenue", s.expectedRevenue)
        .decimal("WasteValue", s.wasteValue)
        .str("LocationName", s.locationName)
        .dateTimeOffset("OpenedAt", s.openedAt)
        .dateTimeOffset("ClosedAt", s.closedAt)
        .str("Notes", s.notes)
        .objArray("Items", s.items, MessagePacker::packStallDayItem)
        .objArray("Expenses", s.expenses, MessagePacker::packStallDayExpense)
        .objArray("Events", s.events, MessagePacker::packStallDayEvent)
        .guidArray("OrderRequestIds", s.orderRequestIds)
        .decimal("DeliveryOrdersTotal", s.deliveryOrdersTotal)
        .decimal("OpeningCash", s.openingCash)
        .objArray("OpeningCashCounts", s.openingCashCounts, MessagePacker::packCashDenomination)
        .decimal("CashCounted", s.cashCounted)
        .objArray("ClosingCashCounts", s.closingCashCounts, MessagePacker::packCashDenomination)
        .objArray("Payments", s.payments, MessagePacker::packStallDayPayment)
        .str("CashDifferenceReason", s.cashDifferenceReason)
        .enumCs("ReviewStatus", s.reviewStatus.cs)
        .str("ReviewedBy", s.reviewedBy)
        .dateTimeOffset("ReviewedAt", s.reviewedAt)
        .str("ReviewNote", s.reviewNote)
        .writeTo(this)
}
/**
 * Payment lines carry only a method name and an amount with no sync header; being private, they
 * are reached only through the Payments array of packStallDay.
 */
private fun MessagePacker.packStallDayPayment(p: StallDayPayment) { EntityMapWriter().str("Method", p.method).decimal("Amount", p.amount).writeTo(this) }
/**
 * Recipe lines are reached only through the Recipe array of packStallDayItem, so they sit two
 * levels below the stall day itself.
 */
private fun MessagePacker.packStallRecipeLine(r: StallRecipeLine) { EntityMapWriter().guid("ComponentProductId", r.componentProductId).str("ComponentName", r.componentName).decimal("Portions", r.portions).writeTo(this) }
/**
 * Packs one stall item with all its quantities (prep, remaining, waste, own use, return to
 * supplier, plates sold) as decimals and TallyCount as an int, and nests its Recipe lines, giving
 * three levels of nesting from StallDay through Items to Recipe.
 */
private fun MessagePacker.packStallDayItem(i: StallDayItem) { EntityMapWriter().guid("ProductId", i.productId).str("ProductName", i.productName).str("Unit", i.unit).decimal("SellingPrice", i.sellingPrice).decimal("CostPrice", i.costPrice).str("SupplierName", i.supplierName).guid("SupplierId", i.supplierId).decimal("ReturnToSupplierQuantity", i.returnToSupplierQuantity).enumCs("SourceMode", i.sourceMode.cs).enumCs("Kind", i.kind.cs).decimal("PrepQuantity", i.prepQuantity).decimal("RemainingQuantity", i.remainingQuantity).int("TallyCount", i.tallyCount).decimal("WasteQuantity", i.wasteQuantity).decimal("OwnUseQuantity", i.ownUseQuantity).enumCs("SellMode", i.sellMode.cs).decimal("PlatesSold", i.platesSold).str("PortionUnit", i.portionUnit).decimal("PortionsPerUnit", i.portionsPerUnit).objArray("Recipe", i.recipe, MessagePacker::packStallRecipeLine).writeTo(this) }
/**
 * Expense entries hold a category, an amount and a free-text note.
 */
private fun MessagePacker.packStallDayExpense(e: StallDayExpense) { EntityMapWriter().str("Category", e.category).decimal("Amount", e.amount).str("Note", e.note).writeTo(this) }
/**
 * Events keep their own Timestamp and an optional ReferenceId, written with the same guid and
 * dateTimeOffset helpers as the top-level records.
 */
private fun MessagePacker.packStallDayEvent(e: StallDayEvent) { EntityMapWriter().str("Type", e.type).str("Description", e.description).decimal("Amount", e.amount).str("SupplierName", e.supplierName).guid("ReferenceId", e.referenceId).dateTimeOffset("Timestamp", e.timestamp).writeTo(this) }

/**
 * Writes a table session; Equipment and GuestCounts go through intMap and GuestTags through
 * strArray, while IsPrimaryTable is the one field written by hand through raw.
 */
fun MessagePacker.packTableSession(s: TableSession) {
    // The IsPrimaryTable lambda receives the packer and writes nil when the value is null and a
    // MessagePack boolean otherwise, so null, true and false reach the wire as three distinct
    // values.
    EntityMapWriter()
        .enumCs("SyncStatus", s.syncStatus.cs)
        .enumCs("LastSyncDirection", s.lastSyncDirection.cs)
        .dateTimeOffset("DrainedTimestamp", s.drainedTimestamp)
        .str("LastSyncError", s.lastSyncError)
        .guid("TableSessionId", s.tableSessionId)
        .guid("DiningTableId", s.diningTableId)
        .enumCs("Status", s.status.cs)
        .guid("TicketId", s.ticketId)
        .guid("TableReservationId", s.tableReservationId)
        .guid("WaiterId", s.waiterId)
        .str("WaiterName", s.waiterName)
        .int("Patrons", s.patrons)
        .dateTimeOffset("Timestamp", s.timestamp)
        .str("CallNo", s.callNo)
        .str("Notes", s.notes)
        .guid("TableGroupId", s.tableGroupId)
        .raw("IsPrimaryTable") { p -> s.isPrimaryTable.let { if (it == null) p.packNil() else p.packBoolean(it) } }
        .strArray("GuestTags", s.guestTags)
        .intMap("Equipment", s.equipment)
        .guid("BuffetPackageId", s.buffetPackageId)
        .int("TimeLimitMinutes", s.timeLimitMinutes)
        .dateTimeOffset("SeatedAt", s.seatedAt)
        .intMap("GuestCounts", s.guestCounts)
        .dateTimeOffset("OvertimeStartedAt", s.overtimeStartedAt)
        .int("OvertimeBlocksCharged", s.overtimeBlocksCharged)
        .writeTo(this)
}

/**
 * Writes a queue ticket: No and QueuePrefix are strings, CounterNo is an int, and IssuedAt,
 * CalledAt and ServedAt each go through the dateTimeOffset helper.
 */
fun MessagePacker.packQueueTicket(q: QueueTicket) {
    EntityMapWriter()
        .enumCs("SyncStatus", q.syncStatus.cs)
        .enumCs("LastSyncDirection", q.lastSyncDirection.cs)
        .dateTimeOffset("DrainedTimestamp", q.drainedTimestamp)
        .str("LastSyncError", q.lastSyncError)
        .guid("QueueTicketId", q.queueTicketId)
        .str("No", q.no)
        .str("CustomerName", q.customerName)
        .enumCs("Status", q.status.cs)
        .guid("TicketId", q.ticketId)
        .guid("StoreId", q.storeId)
        .dateOnly("Date", q.date)
        .dateTimeOffset("IssuedAt", q.issuedAt)
        .dateTimeOffset("CalledAt", q.calledAt)
        .dateTimeOffset("ServedAt", q.servedAt)
        .int("CounterNo", q.counterNo)
        .str("QueuePrefix", q.queuePrefix)
        .writeTo(this)
}

/**
 * Writes a till stock movement; ExpectedQuantity and VarianceQuantity are sent as stored next to
 * Quantity, with nothing recomputed, and UnitCost is copied the same way.
 */
fun MessagePacker.packTillStockMovement(m: TillStockMovement) {
    EntityMapWriter()
        .enumCs("SyncStatus", m.syncStatus.cs)
        .enumCs("LastSyncDirection", m.lastSyncDirection.cs)
        .dateTimeOffset("DrainedTimestamp", m.drainedTimestamp)
        .str("LastSyncError", m.lastSyncError)
        .guid("TillStockMovementId", m.tillStockMovementId)
        .guid("SalesTillId", m.salesTillId)
        .guid("StoreId", m.storeId)
        .guid("DeviceId", m.deviceId)
        .enumCs("Type", m.type.cs)
        .guid("ProductId", m.productId)
        .str("Code", m.code)
        .str("Name", m.name)
        .decimal("Quantity", m.quantity)
        .decimal("ExpectedQuantity", m.expectedQuantity)
        .decimal("VarianceQuantity", m.varianceQuantity)
        .str("VarianceReason", m.varianceReason)
        .decimal("UnitCost", m.unitCost)
        .str("SerialNo", null) // always sent empty
        .guid("TransferId", m.transferId)
        .str("Note", m.note)
        .guid("PerformedById", m.performedById)
        .str("PerformedByName", m.performedByName)
        .dateTimeOffset("Timestamp", m.timestamp)
        .dateOnly("Date", m.date)
        .writeTo(this)
}

/**
 * Writes a transfer between two tills, naming each end by till id, till number and device id, and
 * packs its Items through packTillStockTransferItem.
 */
fun MessagePacker.packTillStockTransfer(t: TillStockTransfer) {
    EntityMapWriter()
        .enumCs("SyncStatus", t.syncStatus.cs)
        .enumCs("LastSyncDirection", t.lastSyncDirection.cs)
        .dateTimeOffset("DrainedTimestamp", t.drainedTimestamp)
        .str("LastSyncError", t.lastSyncError)
        .guid("TillStockTransferId", t.tillStockTransferId)
        .guid("StoreId", t.storeId)
        .guid("FromTillId", t.fromTillId)
        .str("FromTillNo", t.fromTillNo)
        .guid("ToTillId", t.toTillId)
        .str("ToTillNo", t.toTillNo)
        .guid("FromDeviceId", t.fromDeviceId)
        .guid("ToDeviceId", t.toDeviceId)
        .enumCs("Status", t.status.cs)
        .objArray("Items", t.items, MessagePacker::packTillStockTransferItem)
        .guid("InitiatedById", t.initiatedById)
        .str("InitiatedByName", t.initiatedByName)
        .dateTimeOffset("InitiatedAt", t.initiatedAt)
        .guid("AcceptedById", t.acceptedById)
        .str("AcceptedByName", t.acceptedByName)
        .dateTimeOffset("AcceptedAt", t.acceptedAt)
        .str("Note", t.note)
        .dateOnly("Date", t.date)
        .writeTo(this)
}
/**
 * Each transfer line sends both Quantity and ReceivedQuantity, so a line sent as 5 and received as
 * 4 arrives with both figures intact rather than a single net value.
 */
fun MessagePacker.packTillStockTransferItem(i: TillStockTransferItem) {
    EntityMapWriter().guid("ProductId", i.productId).str("Code", i.code).str("Name", i.name).decimal("Quantity", i.quantity).decimal("ReceivedQuantity", i.receivedQuantity).writeTo(this)
}

fun MessagePacker.packCancellationLog(c: CancellationLog) {
    // WitnessId and WitnessName are added only when witnessId is non-null: the guid and str calls
    // run on the same writer inside apply, which then hands that writer on down the chain. With a
    // null witnessId both keys are left out, even if witnessName holds a value.
    EntityMapWriter()
        .enumCs("SyncStatus", c.syncStatus.cs)
        .enumCs("LastSyncDirection", c.lastSyncDirection.cs)
        .dateTimeOffset("DrainedTimestamp", c.drainedTimestamp)
        .str("LastSyncError", c.lastSyncError)
        .guid("CancellationLogId", c.cancellationLogId)
        .str("Action", c.action)
        .guid("TicketId", c.ticketId)
        .str("TicketNo", c.ticketNo)
        .guid("LineItemId", c.lineItemId)
        .str("ProductName", c.productName)
        .guid("ProductId", c.productId)
        .decimal("Quantity", c.quantity)
        .decimal("UnitPrice", c.unitPrice)
        .str("Reason", c.reason)
        .str("ReasonCode", c.reasonCode)
        .guid("CashierId", c.cashierId)
        .str("CashierName", c.cashierName)
        .guid("SupervisorId", c.supervisorId)
        .str("SupervisorName", c.supervisorName)
        .apply { c.witnessId?.let { guid("WitnessId", it).str("WitnessName", c.witnessName) } }
        .guid("SalesTillId", c.salesTillId)
        .guid("DeviceId", c.deviceId)
        .guid("StoreId", c.storeId)
        .dateTimeOffset("Timestamp", c.timestamp)
        .decimal("Amount", c.amount)
        .int("DurationSeconds", c.durationSeconds)
        .writeTo(this)
}

/**
 * Writes a cash movement; DirectAmount and the Denominations array are both sent, each
 * denomination going through packCashDenomination.
 */
fun MessagePacker.packCashMovement(m: CashMovement) {
    // Only attachments whose isUploaded is true are written, so a movement with three attachments
    // of which one is not yet uploaded sends an Attachments array of two. Each kept attachment is
    // given the movement's timestamp as its upload-time fallback.
    EntityMapWriter()
        .enumCs("SyncStatus", m.syncStatus.cs)
        .enumCs("LastSyncDirection", m.lastSyncDirection.cs)
        .dateTimeOffset("DrainedTimestamp", m.drainedTimestamp)
        .str("LastSyncError", m.lastSyncError)
        .guid("CashMovementId", m.cashMovementId)
        .guid("SalesTillId", m.salesTillId)
        .enumCs("Type", m.type.cs)
        .decimal("DirectAmount", m.directAmount)
        .objArray("Denominations", m.denominations, MessagePacker::packCashDenomination)
        .str("Category", m.category)
        .str("Title", m.title)
        .str("Note", m.note)
        .str("ReferenceNo", m.referenceNo)
        .str("ImageStoreId", m.imageStoreId)
        .objArray("Attachments", m.attachments.filter { it.isUploaded }) { p, a -> p.packCashMovementAttachment(a, m.timestamp) }
        .dateTimeOffset("Timestamp", m.timestamp)
        .dateOnly("Date", m.date)
        .guid("PerformedById", m.performedById)
        .str("PerformedByName", m.performedByName)
        .writeTo(this)
}
/**
 * Shared by the stall day opening and closing counts and by cash movement denominations; Count and
 * Amount are written as given and are not multiplied together here.
 */
fun MessagePacker.packCashDenomination(d: CashDenomination) {
    EntityMapWriter().int("Count", d.count).decimal("Amount", d.amount).str("Code", d.code).str("Symbol", d.symbol).writeTo(this)
}
/**
 * UploadedAt falls back to the caller's time when the attachment has none, and since that fallback
 * is a non-null type the value written is never null: an attachment without uploadedAt on a
 * movement stamped at noon goes out as uploaded at noon. StoreId is written with str here, unlike
 * the StoreId keys elsewhere, which use guid.
 */
fun MessagePacker.packCashMovementAttachment(a: CashMovementAttachment, uploadedAtFallback: OffsetDateTime) {
    EntityMapWriter()
        .guid("AttachmentId", a.attachmentId)
        .str("StoreId", a.storeId)
        .str("FileName", a.fileName)
        .str("Note", a.note)
        .dateTimeOffset("UploadedAt", a.uploadedAt ?: uploadedAtFallback)
        .writeTo(this)
}
