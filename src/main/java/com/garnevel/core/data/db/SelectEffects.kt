/*
 * Pairs an effect id with its state, both kept as non-null strings.
 */
package com.garnevel.core.data.db

data class SelectEffects(
    val effectId: String,
    val state: String,
)
