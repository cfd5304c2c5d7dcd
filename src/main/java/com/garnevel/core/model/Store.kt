package com.garnevel.core.model

import java.math.BigDecimal
import java.time.LocalTime
import java.time.OffsetDateTime
import java.util.UUID

/**
 * A store location belonging to a client.
 */
data class Store(
    val storeId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val telephone: String? = null,
    val email: String? = null,
    val businessRegistration: String? = null,
    val timeZoneId: String? = null,

    val address: Address = Address(),

    val taxRegistration: TaxRegistration = TaxRegistration(),

    val myInvoisQrSecret: String? = null,

    /** F&B service mode; null when not set. */
    val fnbMode: FnbServiceMode? = null,

    /** Bakery-specific operating settings. */
    val bakery: StoreBakerySettings = StoreBakerySettings(),

    /** Sub-product portion-cost presets. */
    val portionPresets: List<PortionPreset> = emptyList(),

    /** Storefront configuration for B2B sub-product storefronts. */
    val storefront: StorefrontConfig = StorefrontConfig(),

    /** Months on-hand before a tyre is considered aged stock. Default: 60 (5 years). */
    val tyreAgedStockThresholdMonths: Int = 60,

    /** 24h local time cut-off for the standard lunch prix-fixe (e.g. 16:00 = 4 PM). */
    val buffetLunchCutoffTime: LocalTime = LocalTime.of(16, 0),

    /** Minutes remaining on dining timer that triggers the overtime warning. */
    val buffetTimerWarningMinutes: Int = 10,

    /** Whether to play an audio alert when the dining timer expires. */
    val buffetOvertimeAlertSound: Boolean = true,

    /** Whether to skip the seating form entirely. */
    val skipSeatingForm: Boolean = false,

    /** Whether takeaway is enabled for this store. */
    val takeawayEnabled: Boolean = true,

    /** Upsell nudge rules. */
    val upsellSettings: com.garnevel.core.model.UpsellSettings = com.garnevel.core.model.UpsellSettings(),

    /** Default mode for computing the making charge component of buy/sell prices. */
    val jewelleryDefaultMakingChargeMode: MakingChargeMode = MakingChargeMode.PerGram,

    /** Store-level floor for making charge. */
    val jewelleryMinimumMakingCharge: BigDecimal = BigDecimal.ZERO,

    /** How many hours before a rate is flagged as stale. */
    val jewelleryRateStalenessHours: Int = 24,

    /** Deduction % applied when computing a buy-back payout; 0 for no deduction. */
    val jewelleryBuyBackDeductionPercent: BigDecimal = BigDecimal.ZERO,

    /** Payout threshold above which a government-issued ID is required for a buy-back. */
    val jewelleryBuyBackIdRequiredAbove: BigDecimal = BigDecimal.ZERO,

    /**
     * Store-level default minimum making charge per gram. Null means no store-level
     * floor is applied.
     */
    val jewelleryMinimumMakingChargePerGram: BigDecimal? = null,

    /** Policy for an accepted buy quote when the rate source is unavailable; "Freeze" by default. */
    val jewelleryQuotePolicy: String = "Freeze",

    override val syncStatus: SyncStatus = SyncStatus.Synced,

    override val lastSyncDirection: SyncDirection = SyncDirection.None,

    /** When this record was drained; null if never drained. */
    override val drainedTimestamp: OffsetDateTime? = null,

    /** Last sync error, if any. */
    override val lastSyncError: String? = null
) : SyncEntity
