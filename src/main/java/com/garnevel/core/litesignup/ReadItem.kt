package com.garnevel.core.litesignup

import java.math.BigDecimal

/**
 * One item read from the menu.
 */
data class ReadItem(
  val name: String,
  val category: String?,
  val price: BigDecimal?,
  val check: Boolean,
  val restricted: Boolean = false,
  val barcode: String? = null,
  val sizes: List<Pair<String, BigDecimal>> = emptyList(), // size variants: name + price
  val choices: List<ChoiceGroup> = emptyList(),
  val groupKeys: List<String> = emptyList(),
)
