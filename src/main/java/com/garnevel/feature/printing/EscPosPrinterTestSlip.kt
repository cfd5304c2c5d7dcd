package com.garnevel.feature.printing

/**
 * Renders ESC/POS bytes for "GarneVel printer test" slips.
 *
 * This file contains only byte assembly and reuses [EscPos] helpers.
 */
object EscPosPrinterTestSlip {

    // Plain Thai text and a word with a tone mark stacked above a consonant,
    // so one slip shows whether the printer renders Thai.
    private const val THAI_PLAIN = "ขอบคุณ"
    private const val THAI_STACKED = "ราดหน้า"

    /**
     * @param designName  label design currently selected in the designer.
     * @param paperLabel  paper-size short label.
     * @param columns     character columns for the current paper.
     */
    fun render(designName: String, paperLabel: String, columns: Int): ByteArray {
        val receipt = EscPos.Buffer().beginDocument()
        receipt.line("GarneVel printer test")
        // The design name is cut to the column count, so it always fits on one line.
        receipt.line(designName.take(columns))
        receipt.line("$paperLabel / $columns columns")
        receipt.line(EscPos.dashLine(columns))
        // Long text is wrapped to the paper width rather than cut short.
        for (wrapped in EscPos.wrap("Printer connection is ready.", columns)) receipt.line(wrapped)
        receipt.line(EscPos.dashLine(columns))
        // The Thai sample line is not wrapped, so both words print on one line.
        receipt.line("Thai: $THAI_PLAIN $THAI_STACKED")
        for (wrapped in EscPos.wrap(
            "If that is not readable Thai, print the Thai code page test below " +
                "and pick a number.",
            columns,
        )) receipt.line(wrapped)
        receipt.line("")
        receipt.line("")
        receipt.write(EscPos.PAPER_CUT)
        return receipt.toByteArray()
    }
}
