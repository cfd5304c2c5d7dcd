/*
 * Named add-on group holding its choice bounds (zero to one by default) and sort order.
 */
package com.garnevel.core.model

data class ProductAddOnGroup(
    val name: String = "",
    val minChoices: Int = 0,
    val maxChoices: Int = 1,
    val sortOrder: Int = 0,
)
