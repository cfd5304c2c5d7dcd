/*
 * Carries the inputs for one post-charge run: the charged ticket, an optional appointment,
 * commission rules, package redemptions, and an optional receipt number and phone.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.CommissionRule
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.Ticket

data class PostChargeRequest(
    val ticket: Ticket,
    val appointment: ServiceAppointment?,
    val commissionRules: List<CommissionRule>,
    val redemptions: List<PackageRedemptionRequest>,
    val receiptNo: String? = null,
    val customerPhone: String? = null,
)
