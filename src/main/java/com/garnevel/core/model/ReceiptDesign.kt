/*
 * Holds one receipt layout as an immutable value: identity and paper size, optional text-size and
 * line-width settings, a long set of show/hide flags for header, item, tax, QR and loyalty
 * sections, optional image and footer references, and the four sync fields required by SyncEntity.
 * Every property has a default, so a bare constructor call gives a Thermal80 design with the
 * EMPTY_UUID id, blank name and code, and sync status Synced with direction None. Only
 * showCompanyRegNo defaults to true; every other flag starts false. Variants are made with the
 * data-class copy function, and the companion builds the named preset.
 */
package com.garnevel.core.model

import java.time.OffsetDateTime
import java.util.UUID

/**
 * Per-receipt visibility and content design.
 */
data class ReceiptDesign(
    // identity
    val receiptDesignId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val defaultLanguage: String? = null,
    val size: PaperSize = PaperSize.Thermal80,

    // dims
    val receiptTextSizeDots: Int? = null,
    val charactersPerLineOverride: Int = 0,

    // ── flags ─────────────────────────────────────────────────────────────────
    val isDiscontinued: Boolean = false,
    val showCompanyName: Boolean = false,
    val showLogo: Boolean = false,
    val showCompanyRegNo: Boolean = true,
    val showStoreAddress: Boolean = false,
    val showStorePhone: Boolean = false,
    val showStoreEmail: Boolean = false,
    val showCashierName: Boolean = false,
    val showTaxNo: Boolean = false,
    val showRowNumber: Boolean = false,
    val showItemCode: Boolean = false,
    val showItemTax: Boolean = false,
    val showItemDiscount: Boolean = false,
    val showItemTotal: Boolean = false,
    val showAdditionalCharges: Boolean = false,
    val hideAddOnsDetails: Boolean = false,
    val showTableNumber: Boolean = false,
    val showThaiVatNo: Boolean = false,
    val showThaiVatBranchNo: Boolean = false,
    val showThaiVatSummary: Boolean = false,
    val showBuyerTaxId: Boolean = false,
    val showSstRegistrationNo: Boolean = false,
    val showTaxBreakdown: Boolean = false,
    val showFeedbackQr: Boolean = false,
    val showMyInvoisQr: Boolean = false,
    val showMemberName: Boolean = false,
    val showMembershipTier: Boolean = false,
    val showLoyaltyPointsEarned: Boolean = false,
    val showLoyaltyPointsRedeemed: Boolean = false,
    val showLoyaltyPointsBalance: Boolean = false,
    val myInvoisQrUrlTemplate: String? = null,
    val myInvoisQrCaption: String? = null,

    // ── image / footer ────────────────────────────────────────────────────────
    val imageStoreId: String? = null,
    val footerMessage: String? = null,
    val letterheadImageStoreId: String? = null,
    val footerImageStoreId: String? = null,
    val documentFooterNote: String? = null,

    // ── sync metadata ─────────────────────────────────────────────────────────
    override val syncStatus: SyncStatus = SyncStatus.Synced,
    override val lastSyncDirection: SyncDirection = SyncDirection.None,
    override val drainedTimestamp: OffsetDateTime? = null,
    override val lastSyncError: String? = null,
) : SyncEntity {

    // standard(size) turns on eight flags: company name, registration number, store address, store
    // phone, cashier name, row number, item total and feedback QR. Every other field keeps its
    // constructor default, so each preset has the EMPTY_UUID id, an empty code and Synced status.
    // Calling it twice with the same size gives two equal values.
    companion object {
        /** Returns the Standard preset for the given [size]. */
        fun standard(size: PaperSize) = ReceiptDesign(
            name = "Standard",
            size = size,
            showCompanyName = true,
            showCompanyRegNo = true,
            showStoreAddress = true,
            showStorePhone = true,
            showCashierName = true,
            showRowNumber = true,
            showItemTotal = true,
            showFeedbackQr = true,
        )

    }
}
