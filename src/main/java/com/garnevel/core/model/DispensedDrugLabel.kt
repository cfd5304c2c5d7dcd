package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Printed dispensed-drug label snapshot.
 */
data class DispensedDrugLabel(
    val dispensedDrugLabelId: UUID = EMPTY_UUID,
    val ticketId: UUID = EMPTY_UUID,
    val lineItemId: UUID = EMPTY_UUID,
    val productId: UUID = EMPTY_UUID,
    val prescriptionId: UUID? = null,
    val patientName: String = "",
    val drugName: String = "",
    val thaiDrugName: String? = null,
    val malayDrugName: String? = null,
    val genericName: String? = null,
    val strength: String? = null,
    val dosageForm: String? = null,
    val quantityDispensed: BigDecimal = BigDecimal.ZERO,
    val dosageInstruction: String = "",
    val indication: String? = null,
    val warnings: String? = null,
    val storageCondition: String? = null,
    val auxiliaryWarnings: List<String> = emptyList(),
    val dispensingDate: LocalDate? = null,
    val expiryDate: LocalDate? = null,
    val batchNo: String? = null,
    val pharmacistName: String = "",
    val pharmacistLicenseNo: String = "",
    val pharmacyName: String = "",
    val pharmacyAddress: String = "",
    val printCount: Int = 0,
    val lastPrintedAt: OffsetDateTime? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
