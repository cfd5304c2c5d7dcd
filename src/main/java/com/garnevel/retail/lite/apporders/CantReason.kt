package com.garnevel.retail.lite.apporders

/**
 * The reasons the till cannot take an order, each with its own code.
 */
enum class CantReason(val code: String) {
    TooBusy("TooBusy"),

    /**
     * The code differs from the constant name, so renaming the constant leaves the code unchanged.
     */
    ClosingNow("ClosingEarly"),

    LooksWrong("SuspectedFraud"),
}
