/*
 * Pairs a QuickReceiveDocumentCharge with its own UUID for each slip charge.
 */
package com.garnevel.quickreceive.ui

import com.garnevel.core.stockops.QuickReceiveDocumentCharge
import java.util.UUID

data class QuickReceiveSlipCharge(
    val id: UUID,
    val charge: QuickReceiveDocumentCharge,
)
