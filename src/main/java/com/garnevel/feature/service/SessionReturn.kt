/*
 * Pairs a refunded line item with the package balance it redeemed.
 */
package com.garnevel.feature.service

import java.util.UUID

data class SessionReturn(val lineItemId: UUID, val balanceId: UUID)
