/*
 * Pairs one customer id with one telephone number per row.
 */
package com.garnevel.core.data.db

data class SelectTelephones(
    val customerId: String,
    val telephone: String
)
