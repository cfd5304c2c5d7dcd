/*
 * Turns a ticket and its tenders into a charged sale: one Payment per tender, a copy of the ticket
 * stamped with the till, cashier, status and those payments, and a Receipt built from that copy.
 * The injected newId and now decide every id and timestamp. A single clock reading and a single
 * receipt id are shared by all payments, all lines and the receipt.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptStatus
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TicketStatus

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * newId supplies the receipt id and the id of each payment whose tender has no gateway data; now
 * is read once per charge.
 */
class SaleBuilder(
    private val newId: () -> UUID,
    private val now: () -> OffsetDateTime,
) {
    /** Apply tenders to a ticket and mint the payments, receipt, and an updated ticket. */
    fun finalizeCharge(
        ticket: Ticket,
        till: SalesTill,
        tenders: List<TenderInput>,
        device: PosDevice? = null,
        status: TicketStatus = TicketStatus.Completed,
        roundingAdjustment: BigDecimal = ticket.roundingAdjustment,
    ): ChargedSale {
        // Read once so every payment and the receipt carry the same timestamp.
        val time = now()
        // The lines and payments carry the receipt they were charged into (takings count receipts by it).
        val receiptId = newId()
        // One Payment per tender, in tender order; an empty tender list gives a ticket and receipt
        // with no payments.
        val payments = tenders.map { tender ->
            val gatewayId = tender.gateway
            // With gateway data the gateway's payment id is reused and the status is Captured.
            // Without it a fresh id is minted, the status is Pending, and the tender's reference
            // becomes the transaction id. The date comes from the ticket.
            Payment(
                paymentId = gatewayId?.paymentId ?: newId(), paymentTypeId = tender.paymentTypeId,
                ticketId = ticket.ticketId, receiptId = receiptId, salesTillId = till.salesTillId,
                name = tender.name, code = tender.code, date = ticket.date, timestamp = time,
                amount = tender.amount, tendered = tender.tendered, status = status,
                paymentChannel = tender.channel, gatewayStatus = if (gatewayId != null) "Captured" else "Pending",
                gatewayProvider = gatewayId?.provider, gatewayTransactionId = gatewayId?.transactionId ?: tender.reference,
            )
        }
        // These payments replace any already on the ticket rather than being appended. Every line
        // is restamped with this receipt id.
        val charged = ticket.copy(
            tillId = till.salesTillId, tillNo = till.no,
            cashierId = till.cashierId, cashier = till.cashier, status = status, payments = payments,
            roundingAdjustment = roundingAdjustment, items = ticket.items.map { it.copy(receiptId = receiptId) },
        )
        // The receipt is built from the charged copy, so it sees the new payments, till fields and
        // rounding adjustment.
        return ChargedSale(charged, buildReceipt(charged, till, device, time, receiptId))
    }

    /**
     * The receipt number equals the ticket number and the till fields come from the till. With no
     * device the id is EMPTY_UUID. The receipt status is Completed whatever ticket status was
     * passed.
     */
    private fun buildReceipt(
        ticket: Ticket,
        till: SalesTill,
        device: PosDevice?,
        time: OffsetDateTime,
        receiptId: UUID,
    ) = Receipt(
        receiptId = receiptId, no = ticket.no, ticketId = ticket.ticketId, ticketNo = ticket.no,
        parentTicketId = ticket.parentTicketId,
        splitMethod = ticket.splitMethod,
        guestNo = ticket.guestNo,
        guestCount = ticket.guestCount,
        tableSessionId = ticket.tableSessionId,
        referrerId = ticket.referrerId,
        referrerName = ticket.referrerName,
        tillId = till.salesTillId, tillNo = till.no, storeId = till.storeId,
        deviceId = device?.posDeviceId ?: EMPTY_UUID, cashierId = till.cashierId,
        cashier = till.cashier,
        customerName = ticket.customerName,
        customerId = ticket.customerId,
        customerTaxId = ticket.customerTaxId,
        membershipTierAtSale = ticket.membershipTierAtSale,
        loyaltyPointsEarned = ticket.loyaltyPointsEarned,
        loyaltyPointsRedeemed = ticket.loyaltyPointsRedeemed,
        voucherId = ticket.voucherId,
        voucherCode = ticket.voucherCode,
        voucherDiscountAmount = ticket.voucherDiscountAmount,
        promotionDiscounts = ticket.promotionDiscounts,
        serviceAppointmentId = ticket.serviceAppointmentId,
        status = ReceiptStatus.Completed, date = ticket.date, timestamp = time,
        authorizingPharmacistId = ticket.authorizingPharmacistId,
        authorizingPharmacistName = ticket.authorizingPharmacistName,
        authorizingPharmacistLicenseNo = ticket.authorizingPharmacistLicenseNo,
        vehicleId = ticket.vehicleId,
        vehiclePlateNo = ticket.vehiclePlateNo,
        odometerAtService = ticket.odometerAtService,
        droppedOffAt = ticket.droppedOffAt,
        promisedAt = ticket.promisedAt,
        pickedUpAt = ticket.pickedUpAt,
        items = ticket.items, payments = ticket.payments, discount = ticket.discount,
        manualDiscountReason = ticket.manualDiscountReason.takeIf {
            // The reason is kept only while the manual discount amount is above zero; for zero or
            // less it becomes null.
            ticket.manualDiscountAmount > BigDecimal.ZERO },
        additionalCharges = ticket.additionalCharges,
        totalAfterTax = ticket.totalAfterTax, tax = ticket.tax,
        roundingAdjustment = ticket.roundingAdjustment,
    )
}
