package com.garnevel.core.stockops

/** The three credit states. */
enum class AiCreditState {
    Healthy,
    Low,
    Empty;

    /**
     * A null value also yields Healthy, because equals(null) is false for every name.
     */
    companion object {
        /** Case-insensitive lookup; unknown or missing values fall back to [Healthy]. */
        fun fromWire(value: String?): AiCreditState =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Healthy
    }
}
