package com.garnevel.core.posui.printing

import com.garnevel.core.model.PaperSize

/**
 * The short name a paper size is shown under: the roll width for thermal paper ("80 mm"), the
 * sheet name for page sizes ("A4", "Letter").
 */
fun paperSizeLabel(size: PaperSize): String = when (size) {
    PaperSize.UsLetter -> "Letter"
    PaperSize.A4, PaperSize.A5, PaperSize.A6 -> size.name
    else -> "${size.name.removePrefix("Thermal")} mm"
}
