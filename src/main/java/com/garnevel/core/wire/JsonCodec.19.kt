package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.AdditionalCharge
import com.garnevel.core.model.BatchStatus
import com.garnevel.core.model.DrugInteraction
import com.garnevel.core.model.DrugLabel
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.InventoryLot
import com.garnevel.core.model.PatientAllergy
import com.garnevel.core.model.PatientMedication
import com.garnevel.core.model.PromotionDiscountLine
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import java.math.BigDecimal

object JsonCodec {
    @JvmField
    val mapper: ObjectMapper = JsonMapper.builder().findAndAddModules().build()

    /**
     * putArray replaces any existing field of the same name, so a second call keeps only the last
     * list. These keys must match the ones promotionDiscounts reads.
     */
    private fun ObjectNode.putPromotionDiscounts(name: String, items: List<PromotionDiscountLine>) {
        val array = putArray(name)
        for (item in items) {
            val obj = array.addObject()
            obj.put("PromotionId", item.promotionId.toString())
            obj.put("Name", item.name)
            obj.putDec("Amount", item.amount)
        }
    }

    private fun JsonNode.promotionDiscounts(
        name: String,
    ): List<PromotionDiscountLine> {
        // A missing field, or one that is not an array, yields an empty list rather than an error.
        // In each element a missing PromotionId, Name or Amount becomes EMPTY_UUID, "" or zero.
        val array = field(name)?.takeIf { it.isArray } ?: return emptyList()
        return array.map { node ->
            PromotionDiscountLine(
                promotionId = node.uuid("PromotionId") ?: EMPTY_UUID,
                name = node.str("Name") ?: "",
                amount = node.dec("Amount") ?: BigDecimal.ZERO,
            )
        }
    }

    /**
     * putArray replaces any existing field of the same name. These keys must match the ones
     * additionalCharges reads back.
     */
    private fun ObjectNode.putAdditionalCharges(name: String, items: List<AdditionalCharge>) {
        val array = putArray(name)
        for (item in items) {
            val obj = array.addObject()
            obj.put("AdditionalChargeDefinitionId", item.additionalChargeDefinitionId.toString())
            obj.put("Code", item.code)
            obj.putStr("ItemDescription", item.itemDescription)
            obj.putDec("Amount", item.amount)
            obj.putDec("Tax", item.tax)
        }
    }

    private fun JsonNode.additionalCharges(
        name: String,
    ): List<AdditionalCharge> {
        // A missing or non-array field yields an empty list. Absent IDs, codes and amounts fall
        // back to EMPTY_UUID, "" and zero, but ItemDescription stays null.
        val array = field(name)?.takeIf { it.isArray } ?: return emptyList()
        return array.map { node ->
            AdditionalCharge(
                additionalChargeDefinitionId = node.uuid("AdditionalChargeDefinitionId") ?: EMPTY_UUID,
                code = node.str("Code") ?: "",
                itemDescription = node.str("ItemDescription"),
                amount = node.dec("Amount") ?: BigDecimal.ZERO,
                tax = node.dec("Tax") ?: BigDecimal.ZERO,
            )
        }
    }

    /**
     * Keys are PascalCase and must match decodeInventoryLot exactly. A renamed key does not fail;
     * it decodes as that field's default.
     */
    fun encodeInventoryLot(l: InventoryLot): String {
        val o = mapper.createObjectNode()
        o.put("InventoryLotId", l.inventoryLotId.toString())
        o.put("ProductId", l.productId.toString())
        o.putGuid("StoreId", l.storeId)
        o.put("LotNo", l.lotNo)
        o.putDate("ExpiryDate", l.expiryDate)
        o.putDate("ProducedOn", l.producedOn)
        o.putDec("Quantity", l.quantity)
        o.putDec("CostPrice", l.costPrice)
        o.putEnumName("BatchStatus", l.batchStatus)
        o.put("SupplierBatchNo", l.supplierBatchNo)
        o.put("Note", l.note)
        // The sync keys that putSync writes must be the same ones decodeInventoryLot reads:
        // SyncStatus, LastSyncDirection, DrainedTimestamp and LastSyncError.
        putSync(o, l.syncStatus, l.lastSyncDirection, l.drainedTimestamp, l.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    /**
     * Only InventoryLotId is required, and a missing one throws IllegalStateException through
     * error(). Other absent IDs become EMPTY_UUID, and absent text becomes "" or null, so a sparse
     * payload still decodes.
     */
    fun decodeInventoryLot(json: String): InventoryLot {
        val node = mapper.readTree(json)
        // An absent or unrecognised BatchStatus falls back to Quarantined. An unrecognised
        // SyncStatus or LastSyncDirection name makes valueOf throw IllegalArgumentException, and
        // only an absent one falls back to Synced or None.
        return InventoryLot(
            inventoryLotId = node.uuid("InventoryLotId") ?: error("InventoryLot.InventoryLotId missing"),
            productId = node.uuid("ProductId") ?: EMPTY_UUID,
            storeId = node.uuid("StoreId"),
            lotNo = node.str("LotNo") ?: "",
            expiryDate = node.date("ExpiryDate"),
            producedOn = node.date("ProducedOn"),
            quantity = node.dec("Quantity") ?: BigDecimal.ZERO,
            costPrice = node.dec("CostPrice"),
            batchStatus = node.str("BatchStatus")?.let { runCatching { BatchStatus.valueOf(it) }.getOrNull() } ?: BatchStatus.Quarantined,
            supplierBatchNo = node.str("SupplierBatchNo"),
            note = node.str("Note"),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    @Throws(JsonProcessingException::class)
    fun encodeDrugLabel(d: DrugLabel): String {
        val o = mapper.createObjectNode()
        o.put("DrugLabelId", d.drugLabelId.toString())
        o.put("ProductId", d.productId.toString())
        o.put("ProductName", d.productName)
        o.put("ThaiName", d.thaiName)
        o.put("MalayName", d.malayName)
        o.put("DosageInstruction", d.dosageInstruction)
        o.put("Warnings", d.warnings)
        o.put("StorageCondition", d.storageCondition)
        o.put("LabelFormat", d.labelFormat)
        o.put("IsGppCompliant", d.isGppCompliant)
        o.put("IsBilingual", d.isBilingual)
        putSync(o, d.syncStatus, d.lastSyncDirection, d.drainedTimestamp, d.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    @Throws(JsonProcessingException::class)
    fun decodeDrugLabel(json: String): DrugLabel {
        // Only DrugLabelId is required. ProductName falls back to "", and the other text fields
        // stay null when absent.
        val node = mapper.readTree(json)
        return DrugLabel(
            drugLabelId = node.uuid("DrugLabelId") ?: error("DrugLabel.DrugLabelId missing"),
            productId = node.uuid("ProductId") ?: EMPTY_UUID,
            productName = node.str("ProductName") ?: "",
            thaiName = node.str("ThaiName"),
            malayName = node.str("MalayName"),
            dosageInstruction = node.str("DosageInstruction"),
            warnings = node.str("Warnings"),
            storageCondition = node.str("StorageCondition"),
            labelFormat = node.str("LabelFormat"),
            isGppCompliant = node.bool("IsGppCompliant"),
            isBilingual = node.bool("IsBilingual"),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    @Throws(JsonProcessingException::class)
    fun encodePatientAllergy(a: PatientAllergy): String {
        val o = mapper.createObjectNode()
        o.put("PatientAllergyId", a.patientAllergyId.toString())
        o.put("CustomerId", a.customerId.toString())
        o.put("Allergen", a.allergen)
        o.put("AllergenType", a.allergenType)
        o.put("Reaction", a.reaction)
        o.put("Severity", a.severity)
        o.put("IsActive", a.isActive)
        o.put("ReportedBy", a.reportedBy)
        o.putDate("ReportedDate", a.reportedDate)
        // IsActive is always written, so a false value survives the round trip instead of
        // reverting to the decoder's default of true.
        putSync(o, a.syncStatus, a.lastSyncDirection, a.drainedTimestamp, a.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    @Throws(JsonProcessingException::class)
    fun decodePatientAllergy(json: String): PatientAllergy {
        // IsActive defaults to true when absent, so an allergy record with no flag is treated as
        // active. Allergen becomes "" rather than null.
        val node = mapper.readTree(json)
        return PatientAllergy(
            patientAllergyId = node.uuid("PatientAllergyId") ?: error("PatientAllergy.PatientAllergyId missing"),
            customerId = node.uuid("CustomerId") ?: EMPTY_UUID,
            allergen = node.str("Allergen") ?: "",
            allergenType = node.str("AllergenType"),
            reaction = node.str("Reaction"),
            severity = node.str("Severity"),
            isActive = node.bool("IsActive", true),
            reportedBy = node.str("ReportedBy"),
            reportedDate = node.date("ReportedDate"),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    @Throws(JsonProcessingException::class)
    fun encodePatientMedication(m: PatientMedication): String {
        val o = mapper.createObjectNode()
        o.put("PatientMedicationId", m.patientMedicationId.toString())
        o.put("CustomerId", m.customerId.toString())
        o.put("MedicationName", m.medicationName)
        o.put("ActiveIngredient", m.activeIngredient)
        o.put("Dosage", m.dosage)
        o.put("Frequency", m.frequency)
        o.putDate("StartDate", m.startDate)
        o.putDate("EndDate", m.endDate)
        o.put("IsActive", m.isActive)
        o.put("PrescribedBy", m.prescribedBy)
        o.put("Notes", m.notes)
        putSync(o, m.syncStatus, m.lastSyncDirection, m.drainedTimestamp, m.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    @Throws(JsonProcessingException::class)
    fun decodePatientMedication(json: String): PatientMedication {
        // IsActive defaults to true when absent. StartDate and EndDate stay null when missing, so
        // callers must handle an open-ended or undated medication.
        val node = mapper.readTree(json)
        return PatientMedication(
            patientMedicationId = node.uuid("PatientMedicationId") ?: error("PatientMedication.PatientMedicationId missing"),
            customerId = node.uuid("CustomerId") ?: EMPTY_UUID,
            medicationName = node.str("MedicationName") ?: "",
            activeIngredient = node.str("ActiveIngredient"),
            dosage = node.str("Dosage"),
            frequency = node.str("Frequency"),
            startDate = node.date("StartDate"),
            endDate = node.date("EndDate"),
            isActive = node.bool("IsActive", true),
            prescribedBy = node.str("PrescribedBy"),
            notes = node.str("Notes"),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

    @Throws(JsonProcessingException::class)
    fun encodeDrugInteraction(d: DrugInteraction): String {
        val o = mapper.createObjectNode()
        o.put("DrugInteractionId", d.drugInteractionId.toString())
        o.put("ActiveIngredientA", d.activeIngredientA)
        o.put("ActiveIngredientB", d.activeIngredientB)
        o.put("Severity", d.severity)
        o.put("Description", d.description)
        o.put("ClinicalEffect", d.clinicalEffect)
        o.put("Recommendation", d.recommendation)
        o.put("IsActive", d.isActive)
        putSync(o, d.syncStatus, d.lastSyncDirection, d.drainedTimestamp, d.lastSyncError)
        return mapper.writeValueAsString(o)
    }

    @Throws(JsonProcessingException::class)
    fun decodeDrugInteraction(json: String): DrugInteraction {
        // ActiveIngredientA, ActiveIngredientB, Severity and Description become "" rather than
        // null when absent, while ClinicalEffect and Recommendation stay null. IsActive defaults
        // to true.
        val node = mapper.readTree(json)
        return DrugInteraction(
            drugInteractionId = node.uuid("DrugInteractionId") ?: error("DrugInteraction.DrugInteractionId missing"),
            activeIngredientA = node.str("ActiveIngredientA") ?: "",
            activeIngredientB = node.str("ActiveIngredientB") ?: "",
            severity = node.str("Severity") ?: "",
            description = node.str("Description") ?: "",
            clinicalEffect = node.str("ClinicalEffect"),
            recommendation = node.str("Recommendation"),
            isActive = node.bool("IsActive", true),
            syncStatus = node.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = node.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = node.odt("DrainedTimestamp"),
            lastSyncError = node.str("LastSyncError"),
        )
    }

}
