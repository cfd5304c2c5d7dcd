package com.garnevel.feature.checkout

import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.DrugCategory
import com.garnevel.core.model.GiftCollectionStatus
import com.garnevel.core.model.GiftType
import com.garnevel.core.model.JewelleryLineDetail
import com.garnevel.core.model.TaxScheme
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/**
 * One cart line. Amounts default to zero and portionMultiplier defaults to one, so a line built
 * from only productId, quantity and unitPrice carries no discount, tax or bill discount share.
 * taxableAmount and priceIncludesTax stay null rather than zero, so an unsupplied value can be
 * told apart from a real one. The generated equals compares BigDecimal fields including scale, so
 * quantity 1.0 and 1.00 make unequal lines.
 */
data class CartLineInput(
    val productId: UUID,
    val quantity: BigDecimal,
    val unitPrice: BigDecimal,
    val discount: BigDecimal = BigDecimal.ZERO,
    val code: String? = null,
    val description: String? = null,
    val productCategory: String? = null,
    val costPrice: BigDecimal = BigDecimal.ZERO,
    val tax: BigDecimal = BigDecimal.ZERO,
    val taxRate: BigDecimal = BigDecimal.ZERO,
    val taxScheme: TaxScheme? = null,
    val taxCategoryCode: String? = null,
    val addOnItems: List<AddOnItem> = emptyList(),
    val varianceCodes: List<String> = emptyList(),
    val portionMultiplier: BigDecimal = BigDecimal.ONE,
    val portionLabel: String? = null,
    val kitchenType: String? = null,
    val sentToKitchen: Boolean = false,
    val isTakeaway: Boolean = false,
    val guestNo: Int? = null,
    val notes: String? = null,
    // Gift details for this line.
    val giftType: GiftType? = null,
    val giftCollectionStatus: GiftCollectionStatus? = null,
    /** Free-text gift reason. */
    val giftReason: String? = null,
    val giftSourcePromotionId: UUID? = null,
    val giftSourceProductId: UUID? = null,
    /** Jewellery metadata for this line, if any. */
    val jewellery: JewelleryLineDetail? = null,
    // Tax details for this line; null when not supplied.
    val taxableAmount: BigDecimal? = null,
    val priceIncludesTax: Boolean? = null,
    /** Bill-level discount share for this line. */
    val billDiscountShare: BigDecimal = BigDecimal.ZERO,
    val drugCategory: DrugCategory? = null,
    /** Batch/expiry selected for this line. */
    val inventoryLotId: UUID? = null,
    val batchNo: String? = null,
    val batchExpiryDate: LocalDate? = null,
    /** Serial number entered for this line. */
    val serialNo: String? = null,
    // Per-line service provider.
    val serviceProviderId: UUID? = null,
    val serviceProviderName: String? = null,
    // Links to an existing line item and kitchen order.
    val existingLineItemId: UUID? = null,
    val kitchenOrderId: UUID? = null,
    // Bundle linkage.
    val isBundleParent: Boolean = false,
    val bundleLineItemId: UUID? = null,
    val bundleSlotName: String? = null,
)
