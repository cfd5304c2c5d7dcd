package com.garnevel.feature.printing

import com.garnevel.core.model.DispensedDrugLabel
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Byte-level ESC/POS renderer for a [DispensedDrugLabel].
 *
 * The label prints as plain text; each line is sent through [EscPos.encodeThai].
 * Long strings are word-wrapped to the paper width rather than assumed to fit.
 *
 * Pure layout + bytes; transport is the printer driver's job.
 */
object EscPosDrugLabelRenderer {

    private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    /** Printable character columns per label width. */
    enum class LabelWidth(val cols: Int) { Small(32), Wide(42) }

    /**
     * A label gets the controlled-drug banner only in the "TH" market, and only when its
     * warning text mentions "ยาควบคุม" or an auxiliary warning mentions "specially controlled".
     */
    fun isRedLabel(label: DispensedDrugLabel, market: String): Boolean {
        if (market != "TH") return false
        // A null warnings text counts as no match, so the check falls through to the auxiliary
        // warnings.
        return label.warnings?.contains("ยาควบคุม", ignoreCase = true) == true ||
            label.auxiliaryWarnings.any { it.contains("specially controlled", ignoreCase = true) }
    }

    /** Default controlled-drug banner text. */
    const val DEFAULT_CONTROLLED_BANNER = "** CONTROLLED DRUG **"

    /**
     * Builds ESC/POS print bytes for [label].
     * @param market "TH" prints the controlled-drug banner on labels that [isRedLabel] flags;
     *               "MY" prints the Malay drug name, other markets the Thai one.
     * @param controlledBanner the banner text; defaults to [DEFAULT_CONTROLLED_BANNER].
     */
    fun render(
        label: DispensedDrugLabel,
        market: String = "TH",
        width: LabelWidth = LabelWidth.Small,
        controlledBanner: String = DEFAULT_CONTROLLED_BANNER,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        val cols = width.cols

        fun raw(b: ByteArray) = out.write(b)
        fun line(text: String = "") {
            for (wrapped in wrap(text, cols)) {
                raw(EscPos.encodeThai(wrapped))
                raw(EscPos.LINE_FEED)
            }
        }

        raw(EscPos.INIT_PRINTER)
        // The Thai code page is selected right after INIT_PRINTER and before any text, because
        // every line goes through EscPos.encodeThai.
        raw(EscPos.setCodePageThai())

        // Controlled-drug banner.
        if (isRedLabel(label, market)) {
            raw(EscPos.ALIGN_CENTER); raw(EscPos.BOLD_ON)
            line(EscPos.equalLine(cols))
            line(controlledBanner)
            line(EscPos.equalLine(cols))
            raw(EscPos.BOLD_OFF)
        }

        // --- Drug header, centered & bold ---
        raw(EscPos.ALIGN_CENTER)
        raw(EscPos.DOUBLE_HEIGHT_ON); raw(EscPos.BOLD_ON)
        line(label.drugName)
        // NORMAL_SIZE drops double height, so only the drug name prints tall.
        raw(EscPos.NORMAL_SIZE); raw(EscPos.BOLD_OFF)
        (if (market == "MY") label.malayDrugName else label.thaiDrugName)
            ?.takeIf { it.isNotBlank() }?.let(::line)
        label.genericName?.takeIf { it.isNotBlank() }?.let(::line)
        // Strength and dosage form share one line, for example "500 mg" and "tablet" give "500 mg
        // tablet". Either may be missing, and if both are blank the line is skipped.
        listOfNotNull(
            label.strength?.takeIf { it.isNotBlank() },
            label.dosageForm?.takeIf { it.isNotBlank() }
        ).joinToString(" ").takeIf { it.isNotBlank() }?.let(::line)

        // --- Patient + instruction ---
        raw(EscPos.ALIGN_LEFT)
        line(EscPos.dashLine(cols))
        if (label.patientName.isNotBlank()) {
            raw(EscPos.BOLD_ON); line(label.patientName); raw(EscPos.BOLD_OFF)
        }
        // A quantity of 10.00 strips to 1E+1, and toPlainString turns that back into "10".
        line("Qty: ${label.quantityDispensed.stripTrailingZeros().toPlainString()}")
        if (label.dosageInstruction.isNotBlank()) {
            line()
            raw(EscPos.BOLD_ON); line(label.dosageInstruction); raw(EscPos.BOLD_OFF)
        }
        label.indication?.takeIf { it.isNotBlank() }?.let { line("For: $it") }

        // Warnings, bold with a "!" prefix.
        val warnings = buildList {
            // The free-text warning comes first, then the auxiliary ones, and blank entries are
            // dropped. This is the same text that isRedLabel searches.
            label.warnings?.takeIf { it.isNotBlank() }?.let(::add)
            addAll(label.auxiliaryWarnings.filter { it.isNotBlank() })
        }
        if (warnings.isNotEmpty()) {
            line()
            raw(EscPos.BOLD_ON)
            warnings.forEach { line("! $it") }
            raw(EscPos.BOLD_OFF)
        }
        label.storageCondition?.takeIf { it.isNotBlank() }?.let { line(); line(it) }

        // --- Batch / expiry ---
        val trace = listOfNotNull(
            label.batchNo?.takeIf { it.isNotBlank() }?.let { "Batch: $it" },
            label.expiryDate?.let { "Exp: ${DATE.format(it)}" }
        )
        // The separator prints only when there is a batch number or an expiry date.
        if (trace.isNotEmpty()) {
            line(EscPos.dashLine(cols))
            trace.forEach(::line)
        }

        // --- Footer: pharmacy, dispensing info ---
        line(EscPos.dashLine(cols))
        if (label.pharmacyName.isNotBlank()) line(label.pharmacyName)
        if (label.pharmacyAddress.isNotBlank()) line(label.pharmacyAddress)
        if (label.pharmacistName.isNotBlank()) {
            // A blank license number leaves just the pharmacist's name, with no empty parentheses.
            val lic = label.pharmacistLicenseNo.takeIf { it.isNotBlank() }
            line(if (lic != null) "${label.pharmacistName} ($lic)" else label.pharmacistName)
        }
        label.dispensingDate?.let { line("Dispensed: ${DATE.format(it)}") }

        // Two line feeds, then cut.
        raw(EscPos.LINE_FEED)
        raw(EscPos.LINE_FEED)
        raw(EscPos.PAPER_CUT)

        return out.toByteArray()
    }

    /**
     * Renders [labels] back to back into one byte stream, each one via [render].
     */
    fun renderBatch(
        labels: List<DispensedDrugLabel>,
        market: String = "TH",
        width: LabelWidth = LabelWidth.Small,
        controlledBanner: String = DEFAULT_CONTROLLED_BANNER,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        for (label in labels) {
            // Each label keeps its own init, code page and cut, so every label comes out as a
            // separate cut piece. An empty list returns an empty array.
            out.write(render(label, market, width, controlledBanner))
        }
        return out.toByteArray()
    }

    /**
     * Word-wraps [text] to [cols] columns via [EscPos.wrap].
     */
    internal fun wrap(text: String, cols: Int): List<String> = EscPos.wrap(text, cols)
}
