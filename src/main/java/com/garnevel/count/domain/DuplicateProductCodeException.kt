package com.garnevel.count.domain

import com.garnevel.core.model.Product

/**
 * Thrown when a product's code is already held by another product.
 * Carries the conflicting row so the caller can name it.
 */
class DuplicateProductCodeException(
    val code: String,
    val existing: Product,
) : IllegalStateException("A product with code $code already exists: ${existing.name}")
