/*
 * Holds one record of a product being supplied against a ticket, with patient, batch, pharmacist
 * and prescription details alongside the sync state required by SyncEntity.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Every property has a default, so an instance can be built with no arguments. A new instance
 * starts as Synced with direction None unless the caller sets otherwise, and copy() changes single
 * fields.
 */
data class ComplianceLog(
    val complianceLogId: UUID = EMPTY_UUID,
    val ticketId: UUID = EMPTY_UUID,
    val customerId: UUID? = null,
    val patientIdType: String? = null,
    val patientIdValue: String? = null,
    val productId: UUID = EMPTY_UUID,
    val productName: String = "",
    val drugCategory: DrugCategory = DrugCategory.OTC,
    val quantity: BigDecimal = BigDecimal.ZERO,
    val batchNo: String? = null,
    val pharmacistAuthorizationId: UUID? = null,
    val pharmacistLicenseNo: String? = null,
    val action: String = "",
    val timestamp: OffsetDateTime? = null,
    val supplyBasis: String? = null,
    val prescriberName: String? = null,
    val prescriberRegistrationNo: String? = null,
    val prescriptionNo: String? = null,
    val prescriptionDate: LocalDate? = null,
    val supplyReason: String? = null,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
