/*
 * Describes printable paper geometry in millimetres and maps the app's paper sizes onto it. Usable
 * width and bottom edge are recomputed on each read from the three stored values. forPaperSize may
 * return null, so callers must handle a missing spec.
 */
package com.garnevel.feature.printing

/**
 * Paper geometry in millimetres with a uniform margin.
 */
data class PageSpec(val widthMm: Double, val heightMm: Double, val marginMm: Double) {
    /**
     * The margin comes off both sides; for A4, 210 − 2 × 15 = 180 mm.
     */
    val contentWidthMm: Double get() = widthMm - 2 * marginMm
    /**
     * This is the Y position where content must end, measured from the top edge; for A5, 210 − 10
     * = 200 mm.
     */
    val contentBottomMm: Double get() = heightMm - marginMm

    companion object {
        val A4 = PageSpec(210.0, 297.0, 15.0)
        val A5 = PageSpec(148.0, 210.0, 10.0)
        val A6 = PageSpec(105.0, 148.0, 7.0)
        /** US Letter 215.9 × 279.4 mm. */
        val UsLetter = PageSpec(215.9, 279.4, 15.0)

        /**
         * The when has no else branch, so adding a PaperSize constant breaks compilation here
         * until the new size is mapped.
         */
        fun forPaperSize(size: com.garnevel.core.model.PaperSize): PageSpec? = when (size) {
            com.garnevel.core.model.PaperSize.A4 -> A4
            com.garnevel.core.model.PaperSize.A5 -> A5
            com.garnevel.core.model.PaperSize.A6 -> A6
            com.garnevel.core.model.PaperSize.UsLetter -> UsLetter
            // Thermal paper sizes have no PageSpec.
            com.garnevel.core.model.PaperSize.Thermal80,
            com.garnevel.core.model.PaperSize.Thermal76,
            com.garnevel.core.model.PaperSize.Thermal57,
            com.garnevel.core.model.PaperSize.Thermal40,
            com.garnevel.core.model.PaperSize.Thermal30 -> null
        }
    }
}
