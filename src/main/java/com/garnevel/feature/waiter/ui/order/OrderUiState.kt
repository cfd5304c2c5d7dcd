package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.DiningTable
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PortionPreset
import com.garnevel.core.model.Product
import com.garnevel.core.model.TableSessionStatus
import com.garnevel.feature.checkout.AddOnGroup
import com.garnevel.feature.checkout.VarianceGroup
import java.math.BigDecimal
import java.util.UUID

data class OrderUiState(
  val loading: Boolean = true,
  val tableNo: String = "",
  val callNo: String = "",
  val status: TableSessionStatus = TableSessionStatus.Seated,
  val patrons: Int? = null,
  val isWalkIn: Boolean = false,
  val allProducts: List<Product> = emptyList(),
  val categories: List<String> = listOf("All"),
  val selectedCategory: String = "All",
  val activePlateNo: Int = 1,
  val lines: List<LineItem> = emptyList(),
  val orderExpanded: Boolean = false,
  val busy: Boolean = false,
  val notice: String = "",
  val addedItem: AddedItemNotice? = null,
  val portionProduct: Product? = null,
  val portionPresets: List<PortionPreset> = emptyList(),
  val optionsProduct: Product? = null,
  val optionsLoading: Boolean = false,
  val optionsBasePrice: BigDecimal = BigDecimal.ZERO,
  val varianceGroups: List<VarianceGroup> = emptyList(),
  val addOnGroups: List<AddOnGroup> = emptyList(),
  val optionsPortions: List<PortionPreset> = emptyList(),
  val optionsPortion: PortionPreset? = null,
  val selectedVariance: Map<UUID, UUID> = emptyMap(),
  val addOnQty: Map<UUID, BigDecimal> = emptyMap(),
  val optionsQuantity: BigDecimal = BigDecimal.ONE,
  val optionsError: String = "",
  val editLineId: UUID? = null,
  val showMove: Boolean = false,
  val moveTargets: List<DiningTable> = emptyList(),
  val recallLineId: UUID? = null,
  val stockPrompt: StockPrompt? = null,
  val done: Boolean = false,
) {
  /**
   * A null sent flag counts as unsent.
   */
  val hasUnsent: Boolean get() = lines.any { it.isSentToKitchen != true }
  val itemCount: Int get() = lines.size
  val total: BigDecimal get() = lines.fold(BigDecimal.ZERO) { acc, x -> acc + x.subTotalAfterTax }

  /**
   * Lines with no guest number are counted as plate 0.
   */
  fun plateSubtotal(plate: Int): BigDecimal =
    lines.filter { (it.guestNo ?: 0) == plate }.fold(BigDecimal.ZERO) { acc, x -> acc + x.subTotalAfterTax }

  /**
   * Append a freshly-added line and capture the floating-notice snapshot (item + running totals)
   * from the state *after* the append. [perPlate] picks the plate subtotal instead of the
   * table total.
   */
  fun withAddedLine(line: LineItem, perPlate: Boolean = true): OrderUiState {
    // The notice totals are read from the updated state, so they include this line.
    val next = copy(lines = lines + line)
    val plate = line.guestNo ?: 0
    return next.copy(
      addedItem = AddedItemNotice(
        lineId = line.lineItemId,
        name = line.description.orEmpty(),
        plate = plate,
        subtotal = if (perPlate) next.plateSubtotal(plate) else next.total,
      )
    )
  }

  /** The line currently being edited (null in add mode). */
  val editLine: LineItem? get() = editLineId?.let { id -> lines.firstOrNull { it.lineItemId == id } }

  /** Sellable catalog filtered by the selected category. */
  val visibleProducts: List<Product>
    get() = allProducts.filter { p ->
      p.canSell && (selectedCategory == "All" || (p.category ?: "") == selectedCategory)
    }

  /**
   * Only the map values are checked, so an id matches no matter which key holds it.
   */
  val selectedVarianceIds: Set<UUID> get() = selectedVariance.values.toHashSet()
  fun isVarianceSelected(productVarianceId: UUID): Boolean = productVarianceId in selectedVarianceIds
  fun addOnQuantity(addOnId: UUID): BigDecimal = addOnQty[addOnId] ?: BigDecimal.ZERO

  /**
   * Line total the options sheet is configuring: the highest selected variance price times
   * quantity and portion multiplier, plus the selected add-ons. Falls back to the product
   * base price when no variance option carries a price.
   */
  val optionsLineTotal: BigDecimal
    get() {
      var variLine = BigDecimal.ZERO
      for (g in varianceGroups) for (o in g.options) {
        // When options are selected in several groups, only the highest price is kept. Prices are
        // never summed.
        if (isVarianceSelected(o.productVarianceId) && o.price > variLine) variLine = o.price
      }
      // A zero or negative result means no selected option carries a price, so the base price is
      // used. Add-ons are added after quantity and portion are applied, so they are not scaled by
      // either. Example: price 5.00, quantity 2 and multiplier 1.5 give 15.00; adding two add-ons
      // at 0.50 makes 16.00.
      if (variLine.signum() <= 0) variLine = optionsBasePrice
      var addonLine = BigDecimal.ZERO
      for (ag in addOnGroups) for (o in ag.options) {
        addonLine += o.unitPrice.multiply(addOnQuantity(o.addOnId))
      }
      // A missing, zero or negative multiplier counts as 1, so a bad preset cannot zero out the
      // line.
      val mult = optionsPortion?.multiplier?.takeIf { it.signum() > 0 } ?: BigDecimal.ONE
      return variLine.multiply(optionsQuantity).multiply(mult).add(addonLine)
    }

  /**
   * Sorted plate numbers present in the order (plus the active plate); defaults to plate 1.
   */
  val plateNumbers: List<Int>
    get() {
      val set = sortedSetOf<Int>()
      for (l in lines) {
        val g = l.guestNo
        // Plate 0 and lines with no guest number are left out, so their subtotal only shows
        // through plateSubtotal(0).
        if (g != null && g > 0) set += g
      }
      // The active plate is listed even if it has no lines yet, so a newly opened plate appears.
      if (activePlateNo > 0) set += activePlateNo
      return if (set.isEmpty()) listOf(1) else set.toList()
    }
}
