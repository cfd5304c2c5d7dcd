@file:JvmName("ThermalPaperWidthKt")

package com.garnevel.feature.printing

import com.garnevel.core.model.PaperSize

/** The thermal paper widths a user can pick. */
val thermalPaperWidths: List<ThermalPaperWidth> = listOf(
    ThermalPaperWidth(label = "76 / 80 mm", columns = EscPos.defaultColumnsFor(PaperSize.Thermal80)),
    ThermalPaperWidth(label = "80 mm full width", columns = 48),
    ThermalPaperWidth(label = "57 / 58 mm", columns = EscPos.defaultColumnsFor(PaperSize.Thermal57)),
    ThermalPaperWidth(label = "40 mm", columns = EscPos.defaultColumnsFor(PaperSize.Thermal40)),
    ThermalPaperWidth(label = "30 mm", columns = EscPos.defaultColumnsFor(PaperSize.Thermal30)),
)

/** The first entry for [columns], or null when none matches. */
fun thermalPaperWidthFor(columns: Int): ThermalPaperWidth? =
    thermalPaperWidths.firstOrNull { it.columns == columns }
