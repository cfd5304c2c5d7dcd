package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.AiCreditStatus
import com.garnevel.core.stockops.ConsignmentDeliveryDto
import com.garnevel.core.stockops.ConsignmentOpenSettlement
import com.garnevel.core.stockops.ConsignmentVendorDto
import com.garnevel.core.stockops.ConsignmentVisitKind
import com.garnevel.core.stockops.InboundShipmentDto
import com.garnevel.core.stockops.PaidAtDelivery
import com.garnevel.core.stockops.QuickReceiveDocumentKind
import com.garnevel.core.stockops.QuickReceivePurchaseOrder
import com.garnevel.core.stockops.ReceivableProductDto
import com.garnevel.core.stockops.SettlementBucket
import com.garnevel.core.stockops.SettlementDetail
import com.garnevel.core.stockops.SettlementSummary
import com.garnevel.core.stockops.SupplierOption
import com.garnevel.quickreceive.data.QuickReceiveRejectedEntity
import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/**
 * A single immutable snapshot of the quick-receive screen, replaced through copy(). receivedAt and
 * documentDate take the current time only when a new instance omits them; copy() keeps the values
 * already held.
 */
data class QuickReceiveUiState(
    val storeName: String            = "",
    /** This device's name, shown beside the store. */
    val deviceLabel: String          = "",
    val locationName: String         = "",
    val receivedBy: String           = "",
    val pendingSyncCount: Int        = 0,
    val receivedByEmployeeId: UUID?       = null,
    val receivedAt: OffsetDateTime   = OffsetDateTime.now(),
    val supplierName: String         = "",
    val purchaseOrders: List<QuickReceivePurchaseOrder> = emptyList(),
    /** Inbound shipments awaiting arrival at this store. */
    val parcels: List<com.garnevel.core.stockops.InboundShipmentDto> = emptyList(),
    val loadingParcels: Boolean = false,
    /** Parcel ids whose shipment is not yet in transit. */
    val parcelsPendingArrival: Set<UUID> = emptySet(),
    /** Store country; null when unknown. */
    val country: String? = null,
    /** The purchase order being received, or null when none is selected. */
    val selectedPurchaseOrderId: UUID?  = null,
    val selectedPurchaseOrderNo: String? = null,
    val documentDate: LocalDate      = LocalDate.now(),
    val documentDateFromSlip: Boolean = false,
    val documentType: QuickReceiveDocType = QuickReceiveDocType.DeliveryNote,
    val loadingPurchaseOrders: Boolean = false,
    val analyzingDocument: Boolean   = false,
    /** The employee's remaining AI document-reading allowance; null until known. */
    val aiCredit: AiCreditStatus?    = null,
    val manualBarcode: String        = "",
    /** Document reference; optional and user-editable. */
    val documentRef: String          = "",
    val note: String                 = "",
    val destination: QuickReceiveDestination = QuickReceiveDestination.Start,
    val sheet: QuickReceiveSheet     = QuickReceiveSheet.None,
    val pendingProduct: PendingReceiveProduct? = null,
    /** Non-null while editing an in-cart line; null while adding a new product. */
    val editingLineId: UUID? = null,
    /** The qty typed on the product screen, kept as text so a decimal can be mid-entry ("0.", "0.5"). */
    val quantityText: String = "1",
    /** Qty keypad field only: false while the preloaded default remains display-only. */
    val quantityInputStarted: Boolean = false,
    /** Only meaningful when the scan resolves to no known product (create-item flow). */
    val newProductBarcode: String    = "",
    val newProductName: String       = "",
    val newProductUnit: String       = "each",
    val newProductPackQty: String    = "",
    val lines: List<QuickReceiveLineUi> = emptyList(),
    val documents: List<QuickReceiveDocumentUi> = emptyList(),
    val pendingDocumentPages: List<QuickReceivePendingDocumentPage> = emptyList(),
    val postedReference: String      = "",
    val status: QuickReceiveStatus   = QuickReceiveStatus.None,
    val busy: Boolean                = false,
    val scannerConnected: Boolean    = false,
    /** A barcode lookup is running. */
    val isResolvingBarcode: Boolean  = false,
    /** A docket is being printed. */
    val printReady: Boolean          = false,
    /**
     * The vendor-consignment context of this receive: a [Delivery][ConsignmentVisitKind.Delivery]
     * or a [Collection][ConsignmentVisitKind.Collection]. `null` for a normal store receive.
     */
    val consignmentVisit: ConsignmentVisitKind? = null,
    /** In-flight keypad price edit; null when not editing a price. */
    val priceBuffer: CountKeypadBuffer? = null,
    val awaitingBackOffice: Boolean = false,
    /** The consignment vendors the vendor-PIN sheet picks from. */
    val vendors: List<ConsignmentVendorDto> = emptyList(),
    val loadingVendors: Boolean = false,
    /** The vendor chosen in the vendor-PIN sheet. */
    val selectedVendor: ConsignmentVendorDto? = null,
    /** The open settlement awaiting counting; null when there is none. */
    val openSettlement: ConsignmentOpenSettlement? = null,
    val loadingOpenSettlement: Boolean = false,
    /** The items being counted. */
    val countLines: List<ConsignmentCountLineUi> = emptyList(),
    /** The countsheet reference. */
    val settlementNo: String = "",
    /** The vendor payable total; null until known. */
    val payableAmount: BigDecimal? = null,
    /** Lines rejected at post, kept for review. */
    val rejected: List<com.garnevel.quickreceive.data.QuickReceiveRejectedEntity> = emptyList(),
    /** True while the discard confirmation is shown. */
    val confirmDiscard: Boolean = false,
    /** Recent vendor deliveries shown on the consignment start screen. */
    val deliveries: List<ConsignmentDeliveryDto> = emptyList(),
    val loadingDeliveries: Boolean = false,
    /** Delivery list search text. */
    val deliveryQuery: String = "",
    val deliveryRange: DeliveryDateRange = DeliveryDateRange.Today,
    val settlementBucket: SettlementBucket = SettlementBucket.Due,
    val settlements: List<SettlementSummary> = emptyList(),
    val settlementsLoading: Boolean = false,
    val settlementOffline: Boolean = false,
    val openSettlementDetail: SettlementDetail? = null,
    val settlementBusy: Boolean = false,
    val settlementPinPurpose: SettlementPinPurpose? = null,
    val settlementPayoutPin: String? = null,
    /** The chosen delivery receipt awaiting confirm. Null = no receipt being confirmed. */
    val selectedDelivery: ConsignmentDeliveryDto? = null,
    /** Search text for the vendor list. */
    val vendorQuery: String = "",
    /** The vendor items offered for receiving. */
    val vendorProducts: List<ReceivableProductDto> = emptyList(),
    val loadingVendorProducts: Boolean = false,
    /** True when the product fetch failed — distinct from a genuine empty list. */
    val vendorProductsFailed: Boolean = false,
    /** Captured new item details when a scanned item is not on the vendor's item list. */
    val newVendorItem: NewVendorItemDraft? = null,
    /** Offer text for the scanned item. */
    val newVendorItemOffer: String? = null,
    val newVendorItemOfferIsCode: Boolean = false,
    // ─── Catalogue product search ──────────────────────────────────────────
    val productSearchQuery: String = "",
    val productSearchResults: List<com.garnevel.core.stockops.ReceivableProductDto> = emptyList(),
    val searchingProducts: Boolean = false,
    /** Supplier entered or scanned for this receive. */
    val supplierKey: String = "",
    val scannedSupplierId: UUID? = null,
    val scannedSupplierName: String = "",
    /** Suggestion list offered under the supplier field; empty when offline or failed. */
    val supplierOptions: List<com.garnevel.core.stockops.SupplierOption> = emptyList(),
    val loadingSupplierOptions: Boolean = false,
    /** True when the supplier-options fetch failed — distinct from a genuine empty list. */
    val supplierOptionsFailed: Boolean = false,
    // ─── Slip reading ──────────────────────────────────────────────────────
    /** The document kind read from the slip; null when unread or uncertain. */
    val documentKind: com.garnevel.core.stockops.QuickReceiveDocumentKind? = null,
    /** The grand total read from the slip; null when none was found. */
    val documentTotal: java.math.BigDecimal? = null,
    /** The trailing charges read from the slip (delivery/freight/tax/rounding). Empty when none were found. */
    val documentCharges: List<QuickReceiveSlipCharge> = emptyList(),
    /** Whether the wrong-tab prompt was already dismissed for the current capture. */
    val wrongTabDismissed: Boolean = false,
    // ─── Manual matching ───────────────────────────────────────────────────
    /** The checklist line tapped for manual matching; null when not matching. */
    val matchLineId: UUID? = null,
    /** Whether a manual match is remembered for later scans rather than bound for this session only. */
    val rememberMatch: Boolean = true,
    /** The barcode shown while in manual-match mode. */
    val matchBarcode: String = "",
    /** A barcode typed or scanned for the line being matched is being looked up. */
    val matchingBarcode: Boolean = false,
    /** Number of matches remembered in this session. */
    val rememberedCount: Int = 0,
    /** The payment channel the purchase order named, or null when unknown. */
    val paidAtDelivery: com.garnevel.core.stockops.PaidAtDelivery? = null,
)
{
    /** A vendor-consignment session is active: Delivery or Collection. */
    val isConsignment: Boolean get() = consignmentVisit != null
    /** In a delivery, the price can be edited for an existing product unless the edited line is a return. */
    val canEditVendorPrice: Boolean get() =
        consignmentVisit == ConsignmentVisitKind.Delivery &&
            pendingProduct?.isNew == false &&
            lines.all { line ->
                line.lineId != editingLineId ||
                    line.kind != QuickReceiveLineKind.Return
            }
    /** A price entry is in flight. */
    val editingPrice: Boolean get() = priceBuffer != null
    // Both flags are false for a normal receive. Since consignmentVisit holds one kind, at most
    // one of them is true.
    val consignmentDelivery: Boolean get() = consignmentVisit == ConsignmentVisitKind.Delivery
    val consignmentCollection: Boolean get() = consignmentVisit == ConsignmentVisitKind.Collection

    /** [deliveries] after the delivery-screen search. */
    val visibleDeliveries: List<ConsignmentDeliveryDto>
        get() = filterDeliveries(deliveries, deliveryQuery)

    /** [vendors] after the vendor-PIN sheet search. */
    val visibleVendors: List<ConsignmentVendorDto>
        get() = filterVendors(vendors, vendorQuery, consignmentCollection)

    /** [vendorProducts] minus items already in [lines]. */
    val vendorProductSuggestions: List<ReceivableProductDto>
        get() {
            // A hash set gives one lookup per vendor product instead of a scan of lines for each
            // one.
            val received = lines.mapTo(hashSetOf()) { it.productId }
            // Any product with a line in lines is hidden, even when that line's quantity is still
            // zero.
            return vendorProducts.filterNot { it.productId in received }
        }

    // Recomputed from countLines on every read, as with the other getters here; nothing is cached
    // in the state.
    val countTotals: ConsignmentCountTotals get() = countLines.countTotals()

    /** The counted subset of [countLines]. */
    val countedLines: List<ConsignmentCountLineUi> get() = countLines.filter { it.counted }

    // A line joins the cart once it has any received or returned quantity. Lines with both at
    // zero, such as expected lines not yet scanned, stay out.
    val cartLines: List<QuickReceiveLineUi>
        get() = lines.filter { it.quantity > 0 || it.returnQuantity > 0 }

    // The number of cart lines, not the number of units in them.
    val itemCount: Int get() = cartLines.size

    // Summed over all of lines, not only cartLines, so it is not bounded by itemCount.
    val unitCount: Int get() = lines.sumOf { it.netQuantity }

    // Counts every line, scanned or not, whereas itemCount counts only cartLines.
    val expectedItemCount: Int get() = lines.size

    // Expected units, net of returns. A Return line counts its whole expected quantity as negative
    // and ignores its expectedReturnQuantity; any other line counts expected minus expected
    // returns. Example: a line expecting 10 with 2 returns gives 8, and a Return line expecting 3
    // gives -3, so the total is 5.
    val expectedUnitCount: BigDecimal get() = lines.fold(BigDecimal.ZERO) { acc, line ->
        val net = if (line.kind == QuickReceiveLineKind.Return) line.expectedQuantity.negate()
        else line.expectedQuantity.subtract(line.expectedReturnQuantity)
        // BigDecimal is immutable, so add returns a new value; that value has to be the lambda's
        // result or the running sum is lost.
        acc.add(net)
    }

    // Counts a line only when it was expected (expectedQuantity above zero) and at least one unit
    // was received. Unscanned expected lines and lines that only have returns are excluded.
    val scannedExpectedItemCount: Int
        get() = lines.count { it.expectedQuantity > BigDecimal.ZERO && it.quantity > 0 }

    /** Lines whose product is not resolved (nil UUID). */
    val unresolvedItemCount: Int
        get() = lines.count { it.productId == UUID(0, 0) }

    /** Cart lines whose product is not resolved (nil UUID). */
    val unresolvedCartItemCount: Int
        get() = cartLines.count { it.productId == UUID(0, 0) }

    /** Cart lines for newly created products. */
    val newProductCount: Int
        get() = cartLines.count { it.isNew }

    // Only cartLines contribute, so a line that is expected but not yet scanned or returned adds
    // no value here, unlike totalCost.
    val deliveredValue: BigDecimal
        get() = cartLines.fold(BigDecimal.ZERO) { acc, line -> acc.add(line.displayValue) }

    // Walks every line, not just cartLines, weighting unitCost by netQuantity. Example: unitCost
    // 2.50 at net 4 adds 10.00. A line with net 0 adds nothing, and a negative net subtracts from
    // the total.
    val totalCost: BigDecimal
        get() = lines.fold(BigDecimal.ZERO) { acc, line ->
            acc.add(line.unitCost.multiply(BigDecimal(line.netQuantity)))
        }
}
