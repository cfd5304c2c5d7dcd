/*
 * Serializes one terminal's sync batch into a single MessagePack array whose meaning rests
 * entirely on element position. The packer extension writes a 40-element base array, in a fixed
 * order unrelated to parameter order, then appends up to three trailing elements only when their
 * own data, or data in a later trailing slot, is present. The byte-array wrapper creates an
 * in-memory buffer packer, passes every argument to the extension positionally, and returns the
 * finished bytes. Each record is written by its own pack helper, so this code controls only slot
 * order, counts and array headers.
 */
package com.garnevel.core.wire

import com.garnevel.core.model.AppointmentDeposit
import com.garnevel.core.model.CancellationLog
import com.garnevel.core.model.CashMovement
import com.garnevel.core.model.ClinicalAlert
import com.garnevel.core.model.CommissionRecord
import com.garnevel.core.model.ComplianceLog
import com.garnevel.core.model.CouponUsage
import com.garnevel.core.model.Customer
import com.garnevel.core.model.CustomerCreditLedger
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.DispensedDrugLabel
import com.garnevel.core.model.GoldBuyBack
import com.garnevel.core.model.InsuranceClaim
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.LoyaltyProgramPoint
import com.garnevel.core.model.PackageWalletEntry
import com.garnevel.core.model.PatientAllergy
import com.garnevel.core.model.PatientConsent
import com.garnevel.core.model.Payment
import com.garnevel.core.model.PaymentAuditLog
import com.garnevel.core.model.Product
import com.garnevel.core.model.PromotionRedemption
import com.garnevel.core.model.QueueTicket
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReturnedReceipt
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.StallDay
import com.garnevel.core.model.StockTake
import com.garnevel.core.model.TableSession
import com.garnevel.core.model.Ticket
import com.garnevel.core.model.TillStockMovement
import com.garnevel.core.model.TillStockTransfer
import com.garnevel.core.model.UpsellEvent
import com.garnevel.core.model.Vehicle
import org.msgpack.core.MessagePack
import org.msgpack.core.MessagePacker
import java.util.UUID

/**
 * Writes one outer array whose elements are nested arrays of records, except the 23rd, which holds
 * deviceId written through packGuid. Every list defaults to empty, so callers name only the lists
 * they have. An empty list still produces a zero-length array header in its slot, which keeps all
 * later positions fixed. A reader must find each list by index, so moving or inserting any
 * top-level write below shifts every later slot and changes the format.
 */
fun MessagePacker.packTerminalSyncBatch(
    deviceId: UUID,
    products: List<Product> = emptyList(),
    stockTakes: List<StockTake> = emptyList(),
    salesTills: List<SalesTill> = emptyList(),
    tickets: List<Ticket> = emptyList(),
    lineItems: List<LineItem> = emptyList(),
    payments: List<Payment> = emptyList(),
    receipts: List<Receipt> = emptyList(),
    returnedReceipts: List<ReturnedReceipt> = emptyList(),
    customers: List<Customer> = emptyList(),
    loyaltyPoints: List<LoyaltyProgramPoint> = emptyList(),
    kitchenOrders: List<KitchenOrder> = emptyList(),
    tableSessions: List<TableSession> = emptyList(),
    stallDays: List<StallDay> = emptyList(),
    tillStockMovements: List<TillStockMovement> = emptyList(),
    tillStockTransfers: List<TillStockTransfer> = emptyList(),
    cashMovements: List<CashMovement> = emptyList(),
    goldBuyBacks: List<GoldBuyBack> = emptyList(),
    patientAllergies: List<PatientAllergy> = emptyList(),
    insuranceClaims: List<InsuranceClaim> = emptyList(),
    complianceLogs: List<ComplianceLog> = emptyList(),
    dispensedDrugLabels: List<DispensedDrugLabel> = emptyList(),
    commissionRecords: List<CommissionRecord> = emptyList(),
    vehicles: List<Vehicle> = emptyList(),
    queueTickets: List<QueueTicket> = emptyList(),
    couponUsages: List<CouponUsage> = emptyList(),
    promotionRedemptions: List<PromotionRedemption> = emptyList(),
    upsellEvents: List<UpsellEvent> = emptyList(),
    customerPackageBalances: List<CustomerPackageBalance> = emptyList(),
    serviceAppointments: List<ServiceAppointment> = emptyList(),
    cancellationLogs: List<CancellationLog> = emptyList(),
    paymentAuditLogs: List<PaymentAuditLog> = emptyList(),
    customerCreditLedgers: List<CustomerCreditLedger> = emptyList(),
    packageWalletEntries: List<PackageWalletEntry> = emptyList(),
    appointmentDeposits: List<AppointmentDeposit> = emptyList(),
    customerRegistrations: List<UUID> = emptyList(),
    customerSnapshots: List<UUID> = emptyList(),
    patientConsents: List<PatientConsent> = emptyList(),
    clinicalAlerts: List<ClinicalAlert> = emptyList(),
) {
    // 40 base fields; trailing optional fields: 41 customer registrations, 42 customer snapshots, 43 clinical alerts.
    val nBase = 40
    // The header must equal the number of top-level elements written below, and a trailing slot
    // can only be present if every slot before it is. Example: if only customerSnapshots is
    // non-empty, the size is 42, the registrations slot is written as an empty array, and clinical
    // alerts are left out. Any clinical alert gives 43 regardless of the other two lists.
    val arraySize = when {
        clinicalAlerts.isNotEmpty() -> 40 + 3
        customerSnapshots.isNotEmpty() -> 40 + 2
        customerRegistrations.isNotEmpty() -> 40 + 1
        else -> nBase
    }
    // The outer header comes first. From here each top-level packArrayHeader or packGuid call
    // counts as one of its elements, 40 of them through appointmentDeposits.
    packArrayHeader(arraySize)
    packArrayHeader(salesTills.size)
    for (s in salesTills) packSalesTill(s)
    packArrayHeader(tickets.size)
    for (i in tickets) packTicket(i)
    packArrayHeader(lineItems.size)
    for (i in lineItems) packLineItem(i)
    packArrayHeader(payments.size)
    for (p in payments) packPayment(p)
    packArrayHeader(kitchenOrders.size)
    for (k in kitchenOrders) packKitchenOrder(k)
    packArrayHeader(queueTickets.size)
    for (q in queueTickets) packQueueTicket(q)
    packArrayHeader(returnedReceipts.size)
    for (r in returnedReceipts) packReturnedReceipt(r)
    packArrayHeader(cancellationLogs.size)
    for (c in cancellationLogs) packCancellationLog(c)
    packArrayHeader(receipts.size)
    for (r in receipts) packReceipt(r)
    packArrayHeader(cashMovements.size)
    for (c in cashMovements) packCashMovement(c)
    packArrayHeader(tableSessions.size)
    for (t in tableSessions) packTableSession(t)
    packArrayHeader(stallDays.size)
    for (d in stallDays) packStallDay(d)
    packArrayHeader(customers.size)
    for (c in customers) packCustomer(c)
    packArrayHeader(patientAllergies.size)
    for (p in patientAllergies) packPatientAllergy(p)
    // The 15th element is always an empty array, which keeps patientConsents and everything after
    // it at their indexes.
    packArrayHeader(0)
    packArrayHeader(patientConsents.size)
    for (c in patientConsents) packPatientConsent(c)
    packArrayHeader(insuranceClaims.size)
    for (i in insuranceClaims) packInsuranceClaim(i)
    packArrayHeader(customerPackageBalances.size)
    for (b in customerPackageBalances) packCustomerPackageBalance(b)
    packArrayHeader(serviceAppointments.size)
    for (a in serviceAppointments) packServiceAppointment(a)
    packArrayHeader(loyaltyPoints.size)
    for (l in loyaltyPoints) packLoyaltyProgramPoint(l)
    packArrayHeader(complianceLogs.size)
    for (m in complianceLogs) packComplianceLog(m)
    // The 22nd element is likewise always empty.
    packArrayHeader(0)
    // The 23rd element is a bare UUID rather than an array. It is the one base slot that does not
    // follow the header-then-records pattern.
    packGuid(deviceId)
    packArrayHeader(products.size)
    for (product in products) {
        packProduct(product)
    }
    // The 25th element is always empty, holding the positions of the coupon usages and the slots
    // after them.
    packArrayHeader(0)
    packArrayHeader(couponUsages.size)
    for (c in couponUsages) packCouponUsage(c)
    packArrayHeader(promotionRedemptions.size)
    for (p in promotionRedemptions) packPromotionRedemption(p)
    packArrayHeader(upsellEvents.size)
    for (u in upsellEvents) packUpsellEvent(u)
    packArrayHeader(paymentAuditLogs.size)
    for (a in paymentAuditLogs) packPaymentAuditLog(a)
    packArrayHeader(stockTakes.size)
    for (st in stockTakes) packStockTake(st)
    packArrayHeader(commissionRecords.size)
    for (cr in commissionRecords) packCommissionRecord(cr)
    packArrayHeader(dispensedDrugLabels.size)
    for (d in dispensedDrugLabels) packDispensedDrugLabel(d)
    packArrayHeader(customerCreditLedgers.size)
    for (l in customerCreditLedgers) packCustomerCreditLedger(l)
    packArrayHeader(vehicles.size)
    for (v in vehicles) packVehicle(v)
    packArrayHeader(tillStockMovements.size)
    for (m in tillStockMovements) packTillStockMovement(m)
    packArrayHeader(tillStockTransfers.size)
    for (t in tillStockTransfers) packTillStockTransfer(t)
    packArrayHeader(goldBuyBacks.size)
    for (g in goldBuyBacks) packGoldBuyBack(g)
    // The 38th element is always empty. The two lists after it complete the 40-element base.
    packArrayHeader(0)
    packArrayHeader(packageWalletEntries.size)
    for (w in packageWalletEntries) packPackageWalletEntry(w)
    packArrayHeader(appointmentDeposits.size)
    for (d in appointmentDeposits) packAppointmentDeposit(d)
    // This condition and the two below mirror the size chosen for arraySize exactly. Slot 41 is
    // written whenever 41 or more elements were declared, even if registrations is empty, so the
    // counts stay equal. Changing one side without the other leaves the header disagreeing with
    // the data.
    if (customerRegistrations.isNotEmpty() || customerSnapshots.isNotEmpty() || clinicalAlerts.isNotEmpty()) {
        packArrayHeader(customerRegistrations.size)
        for (g in customerRegistrations) packGuid(g)
    }
    if (customerSnapshots.isNotEmpty() || clinicalAlerts.isNotEmpty()) {
        packArrayHeader(customerSnapshots.size)
        for (g in customerSnapshots) packGuid(g)
    }
    // The final slot is written only when it has alerts, since no later slot depends on its
    // position.
    if (clinicalAlerts.isNotEmpty()) {
        packArrayHeader(clinicalAlerts.size)
        for (a in clinicalAlerts) packClinicalAlert(a)
    }
}

/**
 * Returns the encoded batch as a byte array. Its parameters and defaults match the packer
 * extension one for one.
 */
fun encodeTerminalSyncBatch(
    deviceId: UUID,
    products: List<Product> = emptyList(),
    stockTakes: List<StockTake> = emptyList(),
    salesTills: List<SalesTill> = emptyList(),
    tickets: List<Ticket> = emptyList(),
    lineItems: List<LineItem> = emptyList(),
    payments: List<Payment> = emptyList(),
    receipts: List<Receipt> = emptyList(),
    returnedReceipts: List<ReturnedReceipt> = emptyList(),
    customers: List<Customer> = emptyList(),
    loyaltyPoints: List<LoyaltyProgramPoint> = emptyList(),
    kitchenOrders: List<KitchenOrder> = emptyList(),
    tableSessions: List<TableSession> = emptyList(),
    stallDays: List<StallDay> = emptyList(),
    tillStockMovements: List<TillStockMovement> = emptyList(),
    tillStockTransfers: List<TillStockTransfer> = emptyList(),
    cashMovements: List<CashMovement> = emptyList(),
    goldBuyBacks: List<GoldBuyBack> = emptyList(),
    patientAllergies: List<PatientAllergy> = emptyList(),
    insuranceClaims: List<InsuranceClaim> = emptyList(),
    complianceLogs: List<ComplianceLog> = emptyList(),
    dispensedDrugLabels: List<DispensedDrugLabel> = emptyList(),
    commissionRecords: List<CommissionRecord> = emptyList(),
    vehicles: List<Vehicle> = emptyList(),
    queueTickets: List<QueueTicket> = emptyList(),
    couponUsages: List<CouponUsage> = emptyList(),
    promotionRedemptions: List<PromotionRedemption> = emptyList(),
    upsellEvents: List<UpsellEvent> = emptyList(),
    customerPackageBalances: List<CustomerPackageBalance> = emptyList(),
    serviceAppointments: List<ServiceAppointment> = emptyList(),
    cancellationLogs: List<CancellationLog> = emptyList(),
    paymentAuditLogs: List<PaymentAuditLog> = emptyList(),
    customerCreditLedgers: List<CustomerCreditLedger> = emptyList(),
    packageWalletEntries: List<PackageWalletEntry> = emptyList(),
    appointmentDeposits: List<AppointmentDeposit> = emptyList(),
    customerRegistrations: List<UUID> = emptyList(),
    customerSnapshots: List<UUID> = emptyList(),
    patientConsents: List<PatientConsent> = emptyList(),
    clinicalAlerts: List<ClinicalAlert> = emptyList(),
): ByteArray {
    // The buffer packer keeps all output in memory, so the whole batch is built as one array and
    // nothing is streamed.
    val packer = MessagePack.newDefaultBufferPacker()
    // Arguments are passed positionally, so they must stay in the extension's parameter order.
    // customerRegistrations and customerSnapshots are both List<UUID>, so swapping them would
    // still compile but send each list in the other's slot.
    packer.packTerminalSyncBatch(
        deviceId,
        products,
        stockTakes,
        salesTills,
        tickets,
        lineItems,
        payments,
        receipts,
        returnedReceipts,
        customers,
        loyaltyPoints,
        kitchenOrders,
        tableSessions,
        stallDays,
        tillStockMovements,
        tillStockTransfers,
        cashMovements,
        goldBuyBacks,
        patientAllergies,
        insuranceClaims,
        complianceLogs,
        dispensedDrugLabels,
        commissionRecords,
        vehicles,
        queueTickets,
        couponUsages,
        promotionRedemptions,
        upsellEvents,
        customerPackageBalances,
        serviceAppointments,
        cancellationLogs,
        paymentAuditLogs,
        customerCreditLedgers,
        packageWalletEntries,
        appointmentDeposits,
        customerRegistrations,
        customerSnapshots,
        patientConsents,
        clinicalAlerts,
    )
    // Closing flushes any bytes the packer still holds into its buffer before the result is read
    // out.
    packer.close()
    return packer.toByteArray()
}
