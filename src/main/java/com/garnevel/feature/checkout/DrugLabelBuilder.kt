package com.garnevel.feature.checkout

import com.garnevel.core.model.Customer
import com.garnevel.core.model.DispensedDrugLabel
import com.garnevel.core.model.DrugLabel
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Product
import java.time.LocalDate
import java.util.UUID

/**
 * Composes dispensed-drug label records for the drug-sticker requirement from a committed sale's
 * cart lines.
 *
 * A drug is any line that carries a drug category. Only drug lines are eligible; everything else
 * (general goods) is skipped.
 *
 * Pure and Android-free — the caller supplies the pharmacy context and the fresh label ids, the
 * builder assembles the records. It also reports which drug lines still lack a printed label.
 */
object DrugLabelBuilder {

    /** Builds the label record for one dispensed [line]; missing customer name or dosage become empty. */
    fun build(
        ticketId: UUID,
        line: LineItem,
        product: Product,
        label: DrugLabel?,
        customer: Customer?,
        pharmacyName: String,
        pharmacyAddress: String,
        pharmacistName: String,
        pharmacistLicenseNo: String,
        dispensingDate: LocalDate,
        labelId: UUID,
    ): DispensedDrugLabel = DispensedDrugLabel(
        dispensedDrugLabelId = labelId,
        ticketId = ticketId,
        lineItemId = line.lineItemId,
        productId = product.productId,
        patientName = customer?.name.orEmpty(),
        drugName = product.name,
        thaiDrugName = product.thaiDrugName,
        malayDrugName = product.malayDrugName,
        genericName = product.genericName,
        strength = product.strength,
        dosageForm = product.dosageForm,
        quantityDispensed = line.quantity,
        dosageInstruction = label?.dosageInstruction.orEmpty(),
        warnings = label?.warnings,
        storageCondition = label?.storageCondition,
        indication = null,
        dispensingDate = dispensingDate,
        expiryDate = line.batchExpiryDate,
        batchNo = line.batchNo,
        pharmacistName = pharmacistName,
        pharmacistLicenseNo = pharmacistLicenseNo,
        pharmacyName = pharmacyName,
        pharmacyAddress = pharmacyAddress,
        printCount = 0,
    )

    /**
     * The drug lines in [lines] that need a label and don't yet have one printed — an unprinted
     * or absent label counts.
     */
    fun unlabelledLines(lines: List<LineItem>, existingLabels: List<DispensedDrugLabel>): List<LineItem> {
        // Only labels printed at least once count. A record with printCount 0, which is what build
        // produces, leaves its line outstanding. Several labels for one line collapse into one
        // entry.
        val printed = existingLabels.filter { it.printCount > 0 }.map { it.lineItemId }.toSet()
        // Lines without a drug category are general goods and never need a label, matching
        // requiresLabel.
        return lines.filter { it.drugCategory != null && it.lineItemId !in printed }
    }
}
