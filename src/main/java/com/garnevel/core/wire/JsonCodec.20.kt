package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.garnevel.core.model.ComplianceLog
import com.garnevel.core.model.DispensedDrugLabel
import com.garnevel.core.model.DrugCategory
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.InsuranceClaim
import com.garnevel.core.model.PatientConsent
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus

import java.math.BigDecimal

/**
 * Each record type has an encoder that builds an ObjectNode field by field and a decoder that
 * reads a tree. The wire key names are therefore fixed here, not by the model classes' property
 * names.
 */
object JsonCodec {

    // ════════════════════════════════════════════════════════════════════
    //  DispensedDrugLabel
    // ════════════════════════════════════════════════════════════════════

    @Throws(JsonProcessingException::class)
    fun encodeDispensedDrugLabel(d: DispensedDrugLabel): String =
        mapper.createObjectNode().run {
            // Keys are PascalCase and must match the decoder's spelling exactly. UUIDs go out in
            // their standard 36-character text form. Jackson's put with a null String writes a
            // JSON null rather than omitting the key.
            put("DispensedDrugLabelId", d.dispensedDrugLabelId.toString())
            put("TicketId",             d.ticketId.toString())
            put("LineItemId",           d.lineItemId.toString())
            put("ProductId",            d.productId.toString())
            putGuid("PrescriptionId",   d.prescriptionId)
            put("PatientName",          d.patientName)
            put("DrugName",             d.drugName)
            put("ThaiDrugName",         d.thaiDrugName)
            put("MalayDrugName",        d.malayDrugName)
            put("GenericName",          d.genericName)
            put("Strength",             d.strength)
            put("DosageForm",           d.dosageForm)
            putDec("QuantityDispensed", d.quantityDispensed)
            put("DosageInstruction",    d.dosageInstruction)
            put("Indication",           d.indication)
            put("Warnings",             d.warnings)
            put("StorageCondition",     d.storageCondition)
            putDate("DispensingDate",   d.dispensingDate)
            putDate("ExpiryDate",       d.expiryDate)
            put("BatchNo",              d.batchNo)
            put("PharmacistName",       d.pharmacistName)
            put("PharmacistLicenseNo",  d.pharmacistLicenseNo)
            put("PharmacyName",         d.pharmacyName)
            put("PharmacyAddress",      d.pharmacyAddress)
            put("PrintCount",           d.printCount)
            putOdt("LastPrintedAt",     d.lastPrintedAt)
            putSync(this, d.syncStatus, d.lastSyncDirection, d.drainedTimestamp, d.lastSyncError)
            // writeValueAsString is the call that can throw JsonProcessingException. @Throws
            // declares it so Java callers can catch it.
            mapper.writeValueAsString(this)
        }

    fun decodeDispensedDrugLabel(json: String): DispensedDrugLabel {
        val t = mapper.readTree(json)
        // Only DispensedDrugLabelId is required, and a missing one throws IllegalStateException.
        // Other absent keys take defaults: EMPTY_UUID for ids, empty text, zero quantity and print
        // count, Synced with direction None. A SyncStatus or SyncDirection name outside its enum
        // throws IllegalArgumentException from valueOf.
        return DispensedDrugLabel(
            dispensedDrugLabelId = t.uuid("DispensedDrugLabelId") ?: error("DispensedDrugLabel.DispensedDrugLabelId missing"),
            ticketId             = t.uuid("TicketId") ?: EMPTY_UUID,
            lineItemId           = t.uuid("LineItemId") ?: EMPTY_UUID,
            productId            = t.uuid("ProductId") ?: EMPTY_UUID,
            prescriptionId       = t.uuid("PrescriptionId"),
            patientName          = t.str("PatientName").orEmpty(),
            drugName             = t.str("DrugName").orEmpty(),
            thaiDrugName         = t.str("ThaiDrugName"),
            malayDrugName        = t.str("MalayDrugName"),
            genericName          = t.str("GenericName"),
            strength             = t.str("Strength"),
            dosageForm           = t.str("DosageForm"),
            quantityDispensed    = t.dec("QuantityDispensed") ?: BigDecimal.ZERO,
            dosageInstruction    = t.str("DosageInstruction").orEmpty(),
            indication           = t.str("Indication"),
            warnings             = t.str("Warnings"),
            storageCondition     = t.str("StorageCondition"),
            dispensingDate       = t.date("DispensingDate"),
            expiryDate           = t.date("ExpiryDate"),
            batchNo              = t.str("BatchNo"),
            pharmacistName       = t.str("PharmacistName").orEmpty(),
            pharmacistLicenseNo  = t.str("PharmacistLicenseNo").orEmpty(),
            pharmacyName         = t.str("PharmacyName").orEmpty(),
            pharmacyAddress      = t.str("PharmacyAddress").orEmpty(),
            printCount           = t.intOrNull("PrintCount") ?: 0,
            lastPrintedAt        = t.odt("LastPrintedAt"),
            syncStatus           = t.str("SyncStatus")?.let(SyncStatus::valueOf) ?: SyncStatus.Synced,
            lastSyncDirection    = t.str("LastSyncDirection")?.let(SyncDirection::valueOf) ?: SyncDirection.None,
            drainedTimestamp     = t.odt("DrainedTimestamp"),
            lastSyncError        = t.str("LastSyncError"),
        )
    }

    // ════════════════════════════════════════════════════════════════════
    //  ComplianceLog
    // ════════════════════════════════════════════════════════════════════

    @Throws(JsonProcessingException::class)
    fun encodeComplianceLog(l: ComplianceLog): String =
        mapper.createObjectNode().run {
            put("ComplianceLogId",          l.complianceLogId.toString())
            put("TicketId",                 l.ticketId.toString())
            putGuid("CustomerId",           l.customerId)
            put("PatientIdType",            l.patientIdType)
            put("PatientIdValue",           l.patientIdValue)
            put("ProductId",                l.productId.toString())
            put("ProductName",              l.productName)
            // The enum is sent by name. The decoder maps any name it cannot resolve to OTC.
            putEnumName("DrugCategory",     l.drugCategory)
            putDec("Quantity",              l.quantity)
            put("BatchNo",                  l.batchNo)
            putGuid("PharmacistAuthorizationId", l.pharmacistAuthorizationId)
            put("PharmacistLicenseNo",      l.pharmacistLicenseNo)
            put("Action",                   l.action)
            putOdt("Timestamp",             l.timestamp)
            // The prescriber and prescription fields are written only when a supply basis is
            // present. Any values they hold on a log without one are dropped on encode.
            if (l.supplyBasis != null) {
                put("SupplyBasis",          l.supplyBasis)
                putStr("PrescriberName",    l.prescriberName)
                putStr("PrescriberRegistrationNo", l.prescriberRegistrationNo)
                putStr("PrescriptionNo",    l.prescriptionNo)
                putDate("PrescriptionDate", l.prescriptionDate)
                putStr("SupplyReason",      l.supplyReason)
            }
            putSync(this, l.syncStatus, l.lastSyncDirection, l.drainedTimestamp, l.lastSyncError)
            mapper.writeValueAsString(this)
        }

    fun decodeComplianceLog(json: String): ComplianceLog {
        val t = mapper.readTree(json)
        // Only ComplianceLogId is required, and a missing one throws IllegalStateException. A
        // missing or unknown DrugCategory name falls back to OTC. An unknown SyncStatus or
        // SyncDirection name instead makes valueOf throw IllegalArgumentException, while missing
        // ones default to Synced and None.
        return ComplianceLog(
            complianceLogId            = t.uuid("ComplianceLogId") ?: error("ComplianceLog.ComplianceLogId missing"),
            ticketId                   = t.uuid("TicketId") ?: EMPTY_UUID,
            customerId                 = t.uuid("CustomerId"),
            patientIdType              = t.str("PatientIdType"),
            patientIdValue             = t.str("PatientIdValue"),
            productId                  = t.uuid("ProductId") ?: EMPTY_UUID,
            productName                = t.str("ProductName").orEmpty(),
            drugCategory               = t.str("DrugCategory")?.let { runCatching { DrugCategory.valueOf(it) }.getOrNull() } ?: DrugCategory.OTC,
            quantity                   = t.dec("Quantity") ?: BigDecimal.ZERO,
            batchNo                    = t.str("BatchNo"),
            pharmacistAuthorizationId  = t.uuid("PharmacistAuthorizationId"),
            pharmacistLicenseNo        = t.str("PharmacistLicenseNo"),
            action                     = t.str("Action").orEmpty(),
            timestamp                  = t.odt("Timestamp"),
            supplyBasis                = t.str("SupplyBasis"),
            prescriberName             = t.str("PrescriberName"),
            prescriberRegistrationNo   = t.str("PrescriberRegistrationNo"),
            prescriptionNo             = t.str("PrescriptionNo"),
            prescriptionDate           = t.date("PrescriptionDate"),
            supplyReason               = t.str("SupplyReason"),
            syncStatus                 = t.str("SyncStatus")?.let(SyncStatus::valueOf) ?: SyncStatus.Synced,
            lastSyncDirection          = t.str("LastSyncDirection")?.let(SyncDirection::valueOf) ?: SyncDirection.None,
            drainedTimestamp           = t.odt("DrainedTimestamp"),
            lastSyncError              = t.str("LastSyncError"),
        )
    }

    // ════════════════════════════════════════════════════════════════════
    //  InsuranceClaim
    // ════════════════════════════════════════════════════════════════════

    @Throws(JsonProcessingException::class)
    fun encodeInsuranceClaim(c: InsuranceClaim): String =
        mapper.createObjectNode().run {
            put("InsuranceClaimId",   c.insuranceClaimId.toString())
            put("TicketId",           c.ticketId.toString())
            put("InsurancePanelId",   c.insurancePanelId.toString())
            put("PanelName",          c.panelName)
            put("CustomerId",         c.customerId.toString())
            put("GlReferenceNo",      c.glReferenceNo)
            put("InsuranceCardNo",    c.insuranceCardNo)
            putDec("ClaimAmount",     c.claimAmount)
            putDec("CopayAmount",     c.copayAmount)
            put("Status",             c.status)
            putDate("ClaimDate",      c.claimDate)
            put("RejectionReason",    c.rejectionReason)
            putSync(this, c.syncStatus, c.lastSyncDirection, c.drainedTimestamp, c.lastSyncError)
            mapper.writeValueAsString(this)
        }

    fun decodeInsuranceClaim(json: String): InsuranceClaim {
        val t = mapper.readTree(json)
        // A missing Status becomes "Pending" and missing amounts become zero. So a key spelled
        // differently here than in the encoder decodes without error, but lands on these defaults.
        return InsuranceClaim(
            insuranceClaimId = t.uuid("InsuranceClaimId") ?: error("InsuranceClaim.InsuranceClaimId missing"),
            ticketId         = t.uuid("TicketId") ?: EMPTY_UUID,
            insurancePanelId = t.uuid("InsurancePanelId") ?: EMPTY_UUID,
            panelName        = t.str("PanelName").orEmpty(),
            customerId       = t.uuid("CustomerId") ?: EMPTY_UUID,
            glReferenceNo    = t.str("GlReferenceNo"),
            insuranceCardNo  = t.str("InsuranceCardNo"),
            claimAmount      = t.dec("ClaimAmount") ?: BigDecimal.ZERO,
            copayAmount      = t.dec("CopayAmount") ?: BigDecimal.ZERO,
            status           = t.str("Status") ?: "Pending",
            claimDate        = t.date("ClaimDate"),
            rejectionReason  = t.str("RejectionReason"),
            syncStatus       = t.str("SyncStatus")?.let(SyncStatus::valueOf) ?: SyncStatus.Synced,
            lastSyncDirection = t.str("LastSyncDirection")?.let(SyncDirection::valueOf) ?: SyncDirection.None,
            drainedTimestamp = t.odt("DrainedTimestamp"),
            lastSyncError    = t.str("LastSyncError"),
        )
    }

    // ════════════════════════════════════════════════════════════════════
    //  PatientConsent
    // ════════════════════════════════════════════════════════════════════

    @Throws(JsonProcessingException::class)
    fun encodePatientConsent(c: PatientConsent): String =
        mapper.createObjectNode().run {
            put("PatientConsentId",   c.patientConsentId.toString())
            put("CustomerId",         c.customerId.toString())
            put("CustomerName",       c.customerName)
            put("ConsentType",        c.consentType)
            putStr("Scope",           c.scope)
            // IsGranted is written as a JSON boolean and read back with bool.
            put("IsGranted",          c.isGranted)
            putStr("PatientIdType",   c.patientIdType)
            putStr("PatientIdValue",  c.patientIdValue)
            putGuid("RecordedByEmployeeId", c.recordedByEmployeeId)
            putStr("RecordedByName",  c.recordedByName)
            putOdt("ConsentedAt",     c.consentedAt)
            putOdt("RevokedAt",       c.revokedAt)
            putSync(this, c.syncStatus, c.lastSyncDirection, c.drainedTimestamp, c.lastSyncError)
            mapper.writeValueAsString(this)
        }

    @Throws(JsonMappingException::class)
    fun decodePatientConsent(json: String): PatientConsent {
        // readTree throws JsonMappingException, or another JsonProcessingException, on malformed
        // input before any field is read.
        val t = mapper.readTree(json)
        // The same rules as the other decoders apply. Only PatientConsentId is required, and the
        // sync fields default to Synced and None.
        return PatientConsent(
            patientConsentId      = t.uuid("PatientConsentId") ?: error("PatientConsent.PatientConsentId missing"),
            customerId            = t.uuid("CustomerId") ?: EMPTY_UUID,
            customerName          = t.str("CustomerName").orEmpty(),
            consentType           = t.str("ConsentType").orEmpty(),
            scope                 = t.str("Scope"),
            isGranted             = t.bool("IsGranted"),
            patientIdType         = t.str("PatientIdType"),
            patientIdValue        = t.str("PatientIdValue"),
            recordedByEmployeeId  = t.uuid("RecordedByEmployeeId"),
            recordedByName        = t.str("RecordedByName"),
            consentedAt           = t.odt("ConsentedAt"),
            revokedAt             = t.odt("RevokedAt"),
            syncStatus            = t.str("SyncStatus")?.let(SyncStatus::valueOf) ?: SyncStatus.Synced,
            lastSyncDirection     = t.str("LastSyncDirection")?.let(SyncDirection::valueOf) ?: SyncDirection.None,
            drainedTimestamp      = t.odt("DrainedTimestamp"),
            lastSyncError         = t.str("LastSyncError"),
        )
    }

    @JvmField
    val mapper: ObjectMapper
    /**
     * This runs when JsonCodec is first accessed, so the mapper is configured before any encoder
     * or decoder can use it.
     */
    init {
        val m = ObjectMapper()
        m.registerModule(JavaTimeModule())
        // This lets callers of the shared mapper bind Kotlin classes through their constructors.
        // The decoders here read trees and do not depend on it.
        m.registerKotlinModule()
        // BigDecimal numbers are written in plain notation. A quantity of 1E+3 goes out as 1000
        // rather than in exponent form.
        m.enable(SerializationFeature.WRITE_BIGDECIMAL_AS_PLAIN)
        // java.time values serialized by this mapper come out as ISO-8601 text, not as epoch
        // numbers or arrays.
        m.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        // This only matters if timestamps are switched back on. Epoch values would then be written
        // in milliseconds instead of seconds with a nanosecond fraction.
        m.disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
        mapper = m
    }
}
