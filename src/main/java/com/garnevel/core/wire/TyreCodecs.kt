/*
 * Serialises Vehicle and CommissionRecord into MessagePack by recording each field under a fixed
 * key on an EntityMapWriter, then writing the finished map onto the receiving packer. Both
 * functions start with the same four sync-metadata fields before the entity's own fields. Enum
 * values are written through their cs property.
 */
package com.garnevel.core.wire

import com.garnevel.core.model.CommissionRecord
import com.garnevel.core.model.Vehicle

import org.msgpack.core.MessagePacker

/**
 * Hand-written MessagePack serialisers for the tyre-customer entities.
 */

// Vehicle
fun MessagePacker.packVehicle(v: Vehicle) {
    // Fields are only collected here, and nothing reaches the packer until writeTo at the end.
    val m = EntityMapWriter()
    // The same four sync-metadata keys lead both entity maps, in the same order.
    m.enumCs("SyncStatus", v.syncStatus.cs)
    m.enumCs("LastSyncDirection", v.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", v.drainedTimestamp)
    m.str("LastSyncError", v.lastSyncError)
    m.guid("VehicleId", v.vehicleId)
    m.guid("CustomerId", v.customerId)
    m.str("PlateNo", v.plateNo)
    m.str("Province", v.province)
    m.enumCs("Kind", v.kind.cs)
    m.str("Make", v.make)
    m.str("Model", v.model)
    m.int("Year", v.year)
    m.str("Vin", v.vin)
    m.str("Colour", v.colour)
    m.str("TyreSizeFront", v.tyreSizeFront)
    m.str("TyreSizeRear", v.tyreSizeRear)
    m.int("CurrentOdometer", v.currentOdometer)
    m.dateTimeOffset("OdometerAsOf", v.odometerAsOf)
    m.str("Notes", v.notes)
    m.bool("IsDiscontinued", v.isDiscontinued)
    // Emits the collected map onto this packer, so a field added after this call would not be
    // written.
    m.writeTo(this)
}

// CommissionRecord
fun MessagePacker.packCommissionRecord(c: CommissionRecord) {
    val m = EntityMapWriter()
    m.enumCs("SyncStatus", c.syncStatus.cs)
    m.enumCs("LastSyncDirection", c.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", c.drainedTimestamp)
    m.str("LastSyncError", c.lastSyncError)
    m.guid("CommissionRecordId", c.commissionRecordId)
    m.guid("EmployeeId", c.employeeId)
    m.guid("TicketId", c.ticketId)
    m.guid("ServiceAppointmentId", c.serviceAppointmentId)
    m.guid("ProductId", c.productId)
    // The money and percentage fields go through decimal rather than int or str.
    m.decimal("ServiceAmount", c.serviceAmount)
    m.decimal("CommissionPercent", c.commissionPercent)
    m.decimal("CommissionAmount", c.commissionAmount)
    // Date uses dateOnly, unlike DrainedTimestamp, which uses dateTimeOffset.
    m.dateOnly("Date", c.date)
    m.enumCs("Status", c.status.cs)
    m.guid("LineItemId", c.lineItemId)
    m.enumCs("Kind", c.kind.cs)
    m.enumCs("Role", c.role.cs)
    m.str("Description", c.description)
    m.str("ReceiptNo", c.receiptNo)
    m.str("Note", c.note)
    m.writeTo(this)
}
