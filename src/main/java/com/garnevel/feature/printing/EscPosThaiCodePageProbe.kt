package com.garnevel.feature.printing

import com.garnevel.core.model.ThaiCodePage

/**
 * Prints one Thai sample line under every candidate code page, so the operator can pick the
 * number whose line reads correctly.
 */
object EscPosThaiCodePageProbe {

    private const val WORD_PLAIN = ""

    private const val WORD_STACKED = ""

    /**
     * Render the probe ticket for a paper [cols] wide. [current] is marked with `*` and is
     * restored after the candidate lines.
     */
    fun render(cols: Int, current: Int = EscPos.thaiCodePage): ByteArray {
        val b = EscPos.Buffer()
        b.write(EscPos.INIT_PRINTER)
        b.write(EscPos.ALIGN_CENTER).write(EscPos.BOLD_ON)
        b.line(EscPos.equalLine(cols))
        b.line("THAI CODE PAGE TEST")
        b.line(EscPos.equalLine(cols))
        b.write(EscPos.BOLD_OFF).write(EscPos.ALIGN_LEFT)
        b.line("Find the line you can read.")
        b.line("Put ITS number in Printer settings.")
        b.line(EscPos.dashLine(cols))

        for (page in ThaiCodePage.CANDIDATES) {
            // Each sample line is encoded under its own code page.
            b.write(EscPos.setCodePageThai(page))
            val label = if (page == current) "*" else " "
            b.line(label + page.toString().padStart(3) + " : \u0e02\u0e2d\u0e1a\u0e04\u0e38\u0e13  \u0e23\u0e32\u0e14\u0e2b\u0e19\u0e49\u0e32")
        }

        // Put the printer back on its configured code page.
        b.write(EscPos.setCodePageThai(current))
        b.line(EscPos.dashLine(cols))
        b.line("* = this printer's current setting ($current)")
        b.line("")
        b.line("")
        b.write(EscPos.PAPER_CUT)
        return b.toByteArray()
    }
}
