/*
 * Serialises pharmacy model records to MessagePack by filling an EntityMapWriter with named fields
 * and then writing it onto the packer in one writeTo call. Every packer starts with the same four
 * sync-tracking fields, followed by the record's own id, references and data. Dates, times, GUIDs
 * and decimals go through typed EntityMapWriter methods. Some date and time fields use the
 * required variant and others the plain one, chosen per field below.
 */
package com.garnevel.core.wire

import com.garnevel.core.model.ClinicalAlert
import com.garnevel.core.model.ComplianceLog
import com.garnevel.core.model.DispensedDrugLabel
import com.garnevel.core.model.InsuranceClaim
import com.garnevel.core.model.PatientAllergy
import com.garnevel.core.model.PatientConsent

fun org.msgpack.core.MessagePacker.packPatientAllergy(a: PatientAllergy) {
    val m = EntityMapWriter()
    // The four sync fields lead every record in the same order, and enum values are passed through
    // their cs property rather than as the enum itself.
    m.enumCs("SyncStatus", a.syncStatus.cs)
    m.enumCs("LastSyncDirection", a.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", a.drainedTimestamp)
    m.str("LastSyncError", a.lastSyncError)
    m.guid("PatientAllergyId", a.patientAllergyId)
    m.guid("CustomerId", a.customerId)
    m.str("Allergen", a.allergen)
    m.str("AllergenType", a.allergenType)
    m.str("Reaction", a.reaction)
    m.str("Severity", a.severity)
    m.bool("IsActive", a.isActive)
    m.str("ReportedBy", a.reportedBy)
    m.requiredDateOnly("ReportedDate", a.reportedDate)
    // The packer is touched only here, so anything thrown while the fields are gathered leaves
    // nothing written for this record.
    m.writeTo(this)
}

fun org.msgpack.core.MessagePacker.packInsuranceClaim(c: InsuranceClaim) {
    val m = EntityMapWriter()
    m.enumCs("SyncStatus", c.syncStatus.cs)
    m.enumCs("LastSyncDirection", c.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", c.drainedTimestamp)
    m.str("LastSyncError", c.lastSyncError)
    m.guid("InsuranceClaimId", c.insuranceClaimId)
    m.guid("TicketId", c.ticketId)
    m.guid("InsurancePanelId", c.insurancePanelId)
    m.str("PanelName", c.panelName)
    m.guid("CustomerId", c.customerId)
    // Key strings such as "GlReferenceNo" are written exactly as given, so changing one changes
    // the key on the wire.
    m.str("GlReferenceNo", c.glReferenceNo)
    m.str("InsuranceCardNo", c.insuranceCardNo)
    m.decimal("ClaimAmount", c.claimAmount)
    m.decimal("CopayAmount", c.copayAmount)
    m.str("Status", c.status)
    m.requiredDateOnly("ClaimDate", c.claimDate)
    m.str("RejectionReason", c.rejectionReason)
    m.writeTo(this)
}

/**
 * Most fields are always added, and only the supply group at the end depends on the record's
 * values.
 */
fun org.msgpack.core.MessagePacker.packComplianceLog(l: ComplianceLog) {
    val m = EntityMapWriter()
    m.enumCs("SyncStatus", l.syncStatus.cs)
    m.enumCs("LastSyncDirection", l.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", l.drainedTimestamp)
    m.str("LastSyncError", l.lastSyncError)
    m.guid("ComplianceLogId", l.complianceLogId)
    m.guid("TicketId", l.ticketId)
    m.guid("CustomerId", l.customerId)
    m.str("PatientIdType", l.patientIdType)
    m.str("PatientIdValue", l.patientIdValue)
    m.guid("ProductId", l.productId)
    m.str("ProductName", l.productName)
    // DrugCategory is an enum written the same way as the sync-status fields.
    m.enumCs("DrugCategory", l.drugCategory.cs)
    m.decimal("Quantity", l.quantity)
    m.str("BatchNo", l.batchNo)
    m.guid("PharmacistAuthorizationId", l.pharmacistAuthorizationId)
    m.str("PharmacistLicenseNo", l.pharmacistLicenseNo)
    m.str("Action", l.action)
    m.requiredDateTimeOffset("Timestamp", l.timestamp)
    // Supply fields are omitted (not nil) when there is no supply basis.
    if (l.supplyBasis != null) {
        // When supplyBasis is set, all six supply keys are added together. Whether a null
        // prescriber or prescription value is then written is left to str and dateOnly.
        m.str("SupplyBasis", l.supplyBasis)
        m.str("PrescriberName", l.prescriberName)
        m.str("PrescriberRegistrationNo", l.prescriberRegistrationNo)
        m.str("PrescriptionNo", l.prescriptionNo)
        m.dateOnly("PrescriptionDate", l.prescriptionDate)
        m.str("SupplyReason", l.supplyReason)
    }
    m.writeTo(this)
}

fun org.msgpack.core.MessagePacker.packClinicalAlert(a: ClinicalAlert) {
    val m = EntityMapWriter()
    m.enumCs("SyncStatus", a.syncStatus.cs)
    m.enumCs("LastSyncDirection", a.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", a.drainedTimestamp)
    m.str("LastSyncError", a.lastSyncError)
    m.guid("ClinicalAlertId", a.clinicalAlertId)
    m.guid("TicketId", a.ticketId)
    m.guid("CustomerId", a.customerId)
    m.guid("ProductId", a.productId)
    m.enumCs("AlertType", a.alertType.cs)
    m.str("Message", a.message)
    m.str("Detail", a.detail)
    // WasOverridden, the overriding employee and the reason are separate fields, so whatever
    // combination the record holds is written.
    m.bool("WasOverridden", a.wasOverridden)
    m.guid("OverriddenByEmployeeId", a.overriddenByEmployeeId)
    m.str("OverrideReason", a.overrideReason)
    // AlertedAt uses the required variant, while ResolvedAt uses the plain one.
    m.requiredDateTimeOffset("AlertedAt", a.alertedAt)
    m.dateTimeOffset("ResolvedAt", a.resolvedAt)
    m.writeTo(this)
}

fun org.msgpack.core.MessagePacker.packPatientConsent(c: PatientConsent) {
    val m = EntityMapWriter()
    m.enumCs("SyncStatus", c.syncStatus.cs)
    m.enumCs("LastSyncDirection", c.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", c.drainedTimestamp)
    m.str("LastSyncError", c.lastSyncError)
    m.guid("PatientConsentId", c.patientConsentId)
    m.guid("CustomerId", c.customerId)
    m.str("CustomerName", c.customerName)
    m.str("ConsentType", c.consentType)
    m.str("Scope", c.scope)
    m.bool("IsGranted", c.isGranted)
    m.str("PatientIdType", c.patientIdType)
    m.str("PatientIdValue", c.patientIdValue)
    m.guid("RecordedByEmployeeId", c.recordedByEmployeeId)
    m.str("RecordedByName", c.recordedByName)
    // Same pairing as in packClinicalAlert: ConsentedAt goes through requiredDateTimeOffset and
    // RevokedAt through dateTimeOffset.
    m.requiredDateTimeOffset("ConsentedAt", c.consentedAt)
    m.dateTimeOffset("RevokedAt", c.revokedAt)
    m.writeTo(this)
}

fun org.msgpack.core.MessagePacker.packDispensedDrugLabel(d: DispensedDrugLabel) {
    val m = EntityMapWriter()
    m.enumCs("SyncStatus", d.syncStatus.cs)
    m.enumCs("LastSyncDirection", d.lastSyncDirection.cs)
    m.dateTimeOffset("DrainedTimestamp", d.drainedTimestamp)
    m.str("LastSyncError", d.lastSyncError)
    m.guid("DispensedDrugLabelId", d.dispensedDrugLabelId)
    m.guid("TicketId", d.ticketId)
    m.guid("LineItemId", d.lineItemId)
    m.guid("ProductId", d.productId)
    m.guid("PrescriptionId", d.prescriptionId)
    m.str("PatientName", d.patientName)
    m.str("DrugName", d.drugName)
    // The localised drug names are separate keys next to DrugName, each written through str.
    m.str("ThaiDrugName", d.thaiDrugName)
    m.str("MalayDrugName", d.malayDrugName)
    m.str("GenericName", d.genericName)
    m.str("Strength", d.strength)
    m.str("DosageForm", d.dosageForm)
    m.decimal("QuantityDispensed", d.quantityDispensed)
    m.str("DosageInstruction", d.dosageInstruction)
    m.str("Indication", d.indication)
    m.str("Warnings", d.warnings)
    m.str("StorageCondition", d.storageCondition)
    // DispensingDate uses requiredDateOnly, while ExpiryDate next to it uses dateOnly.
    m.requiredDateOnly("DispensingDate", d.dispensingDate)
    m.dateOnly("ExpiryDate", d.expiryDate)
    m.str("BatchNo", d.batchNo)
    m.str("PharmacistName", d.pharmacistName)
    m.str("PharmacistLicenseNo", d.pharmacistLicenseNo)
    m.str("PharmacyName", d.pharmacyName)
    m.str("PharmacyAddress", d.pharmacyAddress)
    // PrintCount is the only int field in these packers.
    m.int("PrintCount", d.printCount)
    m.dateTimeOffset("LastPrintedAt", d.lastPrintedAt)
    m.writeTo(this)
}
