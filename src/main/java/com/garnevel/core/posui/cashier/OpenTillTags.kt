package com.garnevel.core.posui.cashier

/**
 * Automation tag set for the open-till float dialog: the ids for the amount
 * field, the confirm button and the back button.
 */
data class OpenTillTags(
    val amount: String,
    val confirm: String,
    val back: String,
) {
    companion object {
        /**
         * Shared tag set for the opening-float dialog. The strings are the ids automation looks
         * up, so renaming one changes what automation must target.
         */
        val Float = OpenTillTags(
            amount = "openingFloatAmount",
            confirm = "btnConfirmFloat",
            back = "btnFloatBack",
        )
    }
}
