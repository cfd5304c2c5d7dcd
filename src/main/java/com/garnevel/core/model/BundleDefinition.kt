/*
 * Lists a bundle's slots; with no argument the list is empty.
 */
package com.garnevel.core.model

data class BundleDefinition(
    val slots: List<BundleSlot> = emptyList()
)
