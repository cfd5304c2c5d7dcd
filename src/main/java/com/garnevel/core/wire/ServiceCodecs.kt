/*
 * Serializes four service-job entities into msgpack through extension functions on MessagePacker.
 * Each function fills its own EntityMapWriter with name-keyed fields, and only the final writeTo
 * call passes them to the receiver packer. All four begin with the same four sync bookkeeping
 * fields, then the entity's own id and data fields, and every enum is written through its cs
 * value.
 */
package com.garnevel.core.wire

import com.garnevel.core.model.AppointmentDeposit
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.PackageWalletEntry
import com.garnevel.core.model.ServiceAppointment
import org.msgpack.core.MessagePacker

/**
 * Wire codecs for the service-jobs POS entities, written through [EntityMapWriter].
 * Field order is the wire contract.
 */

fun MessagePacker.packCustomerPackageBalance(b: CustomerPackageBalance) {
    // A new writer on each call keeps fields from one entity out of the next entity packed on the
    // same packer.
    val m = EntityMapWriter()
    // The four sync bookkeeping fields lead every entity in this file in the same order, so they
    // act as a shared header.
    m.enumCs("SyncStatus", b.syncStatus.cs)
    m.enumCs("LastSyncDirection", b.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", b.drainedTimestamp)
    m.str("LastSyncError", b.lastSyncError)
    m.guid("CustomerPackageBalanceId", b.customerPackageBalanceId)
    m.guid("CustomerId", b.customerId)
    m.guid("ServicePackageId", b.servicePackageId)
    m.guid("TicketId", b.ticketId)
    // TotalSessions and UsedSessions are written as given, with no range check in this codec.
    m.int("TotalSessions", b.totalSessions)
    m.int("UsedSessions", b.usedSessions)
    m.dateTimeOffset("PurchaseDate", b.purchaseDate)
    m.dateTimeOffset("ExpiryDate", b.expiryDate)
    m.enumCs("Status", b.status.cs)
    m.str("PackageName", b.packageName)
    m.guid("ServiceProductId", b.serviceProductId)
    m.str("ServiceName", b.serviceName)
    m.decimal("PricePaid", b.pricePaid)
    m.decimal("SinglePrice", b.singlePrice)
    m.str("ReceiptNo", b.receiptNo)
    m.str("CustomerName", b.customerName)
    m.str("CustomerPhone", b.customerPhone)
    m.decimal("RefundedAmount", b.refundedAmount)
    m.bool("LedgerTracked", b.ledgerTracked)
    // writeTo comes last so that every field above is included, and a field added after this call
    // would not be sent.
    m.writeTo(this)
}

/**
 * Packs a ServiceAppointment: the sync header, then its ids, time window, status, customer text
 * and deposit fields.
 */
fun MessagePacker.packServiceAppointment(a: ServiceAppointment) {
    val m = EntityMapWriter()
    m.enumCs("SyncStatus", a.syncStatus.cs)
    m.enumCs("LastSyncDirection", a.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", a.drainedTimestamp)
    m.str("LastSyncError", a.lastSyncError)
    m.guid("ServiceAppointmentId", a.serviceAppointmentId)
    m.guid("CustomerId", a.customerId)
    m.guid("EmployeeId", a.employeeId)
    m.guid("ProductId", a.productId)
    m.guid("ServiceDefinitionId", a.serviceDefinitionId)
    m.guid("TicketId", a.ticketId)
    m.dateTimeOffset("StartTime", a.startTime)
    m.dateTimeOffset("EndTime", a.endTime)
    m.int("Duration", a.duration)
    m.enumCs("Status", a.status.cs)
    m.str("CustomerName", a.customerName)
    m.str("CustomerPhone", a.customerPhone)
    m.str("Notes", a.notes)
    m.str("CancellationReason", a.cancellationReason)
    // Source, like Status, is written through its cs value.
    m.enumCs("Source", a.source.cs)
    m.decimal("DepositAmount", a.depositAmount)
    m.bool("DepositPaid", a.depositPaid)
    m.guid("RebookedFromAppointmentId", a.rebookedFromAppointmentId)
    m.writeTo(this)
}

/**
 * Packs a PackageWalletEntry: the sync header, its own id and related ids, session count, amount
 * and resolution fields.
 */
fun MessagePacker.packPackageWalletEntry(e: PackageWalletEntry) {
    val m = EntityMapWriter()
    m.enumCs("SyncStatus", e.syncStatus.cs)
    m.enumCs("LastSyncDirection", e.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", e.drainedTimestamp)
    m.str("LastSyncError", e.lastSyncError)
    m.guid("PackageWalletEntryId", e.packageWalletEntryId)
    m.guid("CustomerPackageBalanceId", e.customerPackageBalanceId)
    m.guid("CustomerId", e.customerId)
    m.enumCs("Kind", e.kind.cs)
    m.int("Sessions", e.sessions)
    m.guid("TicketId", e.ticketId)
    m.guid("LineItemId", e.lineItemId)
    m.str("ReceiptNo", e.receiptNo)
    m.guid("ReturnedReceiptId", e.returnedReceiptId)
    m.guid("EmployeeId", e.employeeId)
    m.str("EmployeeName", e.employeeName)
    m.str("DeviceCode", e.deviceCode)
    m.str("By", e.by)
    m.str("Reason", e.reason)
    m.decimal("Amount", e.amount)
    m.dateTimeOffset("OccurredAt", e.occurredAt)
    m.enumCs("Resolution", e.resolution.cs)
    m.str("ResolvedBy", e.resolvedBy)
    m.dateTimeOffset("ResolvedAt", e.resolvedAt)
    m.guid("ResolutionTicketId", e.resolutionTicketId)
    m.writeTo(this)
}

/**
 * Packs an AppointmentDeposit: the sync header, appointment and customer references, payment
 * details and the time it occurred.
 */
fun MessagePacker.packAppointmentDeposit(d: AppointmentDeposit) {
    val m = EntityMapWriter()
    m.enumCs("SyncStatus", d.syncStatus.cs)
    m.enumCs("LastSyncDirection", d.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", d.drainedTimestamp)
    m.str("LastSyncError", d.lastSyncError)
    m.guid("AppointmentDepositId", d.appointmentDepositId)
    m.guid("ServiceAppointmentId", d.serviceAppointmentId)
    m.guid("CustomerId", d.customerId)
    m.str("CustomerName", d.customerName)
    m.enumCs("Kind", d.kind.cs)
    m.decimal("Amount", d.amount)
    m.str("Method", d.method)
    m.str("Reference", d.reference)
    m.guid("PaymentId", d.paymentId)
    m.guid("TicketId", d.ticketId)
    m.str("ReceiptNo", d.receiptNo)
    m.guid("SalesTillId", d.salesTillId)
    m.str("DeviceCode", d.deviceCode)
    m.str("By", d.by)
    m.str("Note", d.note)
    m.dateTimeOffset("OccurredAt", d.occurredAt)
    m.writeTo(this)
}
