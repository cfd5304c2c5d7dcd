package com.garnevel.quickreceive

import com.garnevel.core.stockops.ConnectedProductDraftDto
import java.util.UUID

/**
 * A resolved mapping: either an existing product ([productId]) or a new-product draft ([create]),
 * together with the [mappingId] it was matched against.
 */
data class MappingDraft(
    val productId: UUID? = null,
    val mappingId: UUID? = null,
    val label: String,
    val create: ConnectedProductDraftDto? = null,
    val rememberedRevision: Long? = null,
    val registerVendorBarcode: Boolean = true,
)
