package com.garnevel.feature.checkout

/** Group of add-on options, either single-select or multi-select. */
data class AddOnGroup(
    val id: String,
    val label: String,
    val singleSelect: Boolean,
    val options: List<AddOnOptionView>,
    val minChoices: Int = 0,
    val maxChoices: Int = Int.MAX_VALUE,
)
