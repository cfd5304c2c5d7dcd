package com.garnevel.core.model

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * ระดับสมาชิก (tier) พร้อมส่วนลดและตัวคูณแต้ม — เป็น [SyncEntity].
 */
data class MembershipTier(
    val membershipTierId: UUID = EMPTY_UUID,
    val code: String = "",
    val name: String = "",
    val discountPercentage: BigDecimal = BigDecimal.ZERO,
    val pointsMultiplier: BigDecimal = BigDecimal.ONE,
    val isDiscontinued: Boolean = false,
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity
