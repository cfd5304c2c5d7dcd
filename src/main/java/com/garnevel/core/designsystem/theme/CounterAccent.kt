/*
 * Bundles the four colour roles one counter accent needs and offers a fixed roster of presets in
 * the companion. Every preset nests a second CounterAccent as its dark variant, and that nested
 * value leaves its own dark null, so the nesting stops at one level. The light variants all put
 * cardWhite on their primary fill, and only the dark roles differ in that slot per preset.
 */
package com.garnevel.core.designsystem.theme

import androidx.compose.ui.graphics.Color

/**
 * Per-counter accent identity: the solid accent [primary], its legible
 * [onPrimary], the soft [container] fill and [onContainer] ink, and an
 * optional [dark] variant holding the same roles for dark surfaces.
 */
data class CounterAccent(
    val primary: Color,
    val onPrimary: Color,
    val container: Color,
    val onContainer: Color,
    val dark: CounterAccent? = null,
) {
    /**
     * The presets are plain vals, created when the companion is first touched; because
     * CounterAccent is a data class they compare by their colours, so two presets built from the
     * same tones would be equal and hash alike.
     */
    companion object {
        // Categorical accent roster: ten hues giving counters visually distinct
        // identities. Each light accent carries its own dark variant.
        val Midnight = CounterAccent(
            primary = midnightNavy, onPrimary = cardWhite,
            container = midnightContainer, onContainer = midnightInk,
            dark = CounterAccent(
                primary = midnightBright, onPrimary = midnightOnBright,
                container = midnightDeep, onContainer = midnightDeepInk,
            ),
        )
        val Cobalt = CounterAccent(
            primary = cobaltBlue, onPrimary = cardWhite,
            container = cobaltContainer, onContainer = cobaltInk,
            dark = CounterAccent(
                primary = cobaltBright, onPrimary = cobaltOnBright,
                container = cobaltDeep, onContainer = cobaltDeepInk,
            ),
        )
        /**
         * The remaining presets follow the Midnight layout on one line each: light roles first,
         * then a dark variant with primary, onPrimary, container and onContainer in that order.
         */
        val Mulberry = CounterAccent(primary = mulberryPlum, onPrimary = cardWhite, container = mulberryContainer, onContainer = mulberryInk, dark = CounterAccent(primary = mulberryBright, onPrimary = mulberryOnBright, container = mulberryDeep, onContainer = mulberryDeepInk))
        val Petrol = CounterAccent(primary = petrolTeal, onPrimary = cardWhite, container = petrolContainer, onContainer = petrolInk, dark = CounterAccent(primary = petrolBright, onPrimary = petrolOnBright, container = petrolDeep, onContainer = petrolDeepInk))
        val Teal = CounterAccent(primary = homeTeal, onPrimary = cardWhite, container = homeTealContainer, onContainer = homeTealInk, dark = CounterAccent(primary = homeTealBright, onPrimary = homeTealOnBright, container = homeTealDeep, onContainer = homeTealDeepInk))
        val Orchid = CounterAccent(primary = orchidPurple, onPrimary = cardWhite, container = orchidContainer, onContainer = orchidInk, dark = CounterAccent(primary = orchidBright, onPrimary = orchidOnBright, container = orchidDeep, onContainer = orchidDeepInk))
        /**
         * Teal and Indigo take their tones from the homeTeal and qsrIndigo sets rather than sets
         * named after the preset, so renaming a tone set means editing these lines.
         */
        val Indigo = CounterAccent(primary = qsrIndigo, onPrimary = cardWhite, container = qsrIndigoContainer, onContainer = qsrIndigoInk, dark = CounterAccent(primary = qsrIndigoBright, onPrimary = qsrIndigoOnBright, container = qsrIndigoDeep, onContainer = qsrIndigoDeepInk))
        val DaunMuda = CounterAccent(primary = daunMudaGreen, onPrimary = cardWhite, container = daunMudaContainer, onContainer = daunMudaInk, dark = CounterAccent(primary = daunMudaBright, onPrimary = daunMudaOnBright, container = daunMudaDeep, onContainer = daunMudaDeepInk))
        val Espresso = CounterAccent(primary = espressoRoast, onPrimary = cardWhite, container = espressoRoastContainer, onContainer = espressoRoastInk, dark = CounterAccent(primary = espressoRoastBright, onPrimary = espressoRoastOnBright, container = espressoRoastDeep, onContainer = espressoRoastDeepInk))
        // The dark coral variant uses dark ink on its bright fill instead of a
        // dedicated on-bright tone.
        val Coral = CounterAccent(primary = coralRed, onPrimary = cardWhite, container = coralContainer, onContainer = coralInk, dark = CounterAccent(primary = coralBright, onPrimary = inkCanvas, container = coralDeep, onContainer = coralTint))
    }
}
