package com.garnevel.core.liteonline.delivery

import java.math.BigDecimal

data class DeliveryUiState(
    val view: DeliveryPricingView? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val switching: Boolean = false,
    // Navigation + drafts.
    val page: DeliveryPage = DeliveryPage.Hub,
    val km: Int = 3,
    val preset: FeePreset = FeePreset.Standard,
    val customFee: String = "",
    val customKm: String = "",
    val customPerKm: String = "",
    val freeMode: FreeMode = FreeMode.Off,
    val freeAbove: BigDecimal = BigDecimal.ZERO,
    val peak: PeakChoice = PeakChoice(false, BigDecimal.ONE),
    val weekend: WeekendChoice = WeekendChoice(false, BigDecimal.ONE, emptyList()),
    val problem: DeliveryProblem? = null,
    val changed: Boolean = false,
    // Free-radius zone manager.
    val zones: List<DeliveryZoneRow> = emptyList(),
) {
    /** The fee card the merchant is currently building, or null while
     *  a custom fee is half-typed. */
    val draftFee: FeeNumbers?
        get() {
            val v = view ?: return null
            if (preset != FeePreset.Custom) {
                // Null when the view lists no card for this preset.
                return v.presets.firstOrNull { it.preset == preset }
            }
            // All three custom fields must parse; a blank or malformed one makes the whole draft
            // null rather than a partial card.
            val base = DeliveryFormat.parseAmount(customFee) ?: return null
            val km = customKm.trim().toIntOrNull() ?: return null
            val per = DeliveryFormat.parseAmount(customPerKm) ?: return null
            return FeeNumbers(FeePreset.Custom, base, km, per)
        }

    /**
     * False with no view or an incomplete draft, so a half-typed custom fee never raises the floor
     * warning.
     */
    val belowFloor: Boolean
        get() {
            val v = view ?: return false
            val draft = draftFee ?: return false
            return DeliveryRules.belowFloor(draft, v)
        }

    /** Preview for the card being edited — local simulation of the
     *  draft, falling back to the backend numbers. */
    val draftPreview: List<PreviewPoint>
        get() {
            val v = view ?: return emptyList()
            val draft = draftFee ?: return v.preview
            // If the local simulation yields null, the backend preview is shown instead.
            return DeliveryRules.preview(draft, v.country) ?: v.preview
        }
}
