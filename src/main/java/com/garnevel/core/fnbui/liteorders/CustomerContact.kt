package com.garnevel.core.fnbui.liteorders

/**
 * Phone-number helpers for the lite-order flow.
 */
object CustomerContact {

    /**
     * True when [phone] is a Malaysian mobile number: a +60 / 60 country
     * code, or a local-format number starting with the mobile trunk `01`
     * (e.g. `0123456789`).
     */
    fun isMalaysian(phone: String): Boolean {
        val digits = phone.filter { it.isDigit() }
        // Digits only, so +60, 60 and spaced or dashed forms all match.
        if (digits.startsWith("60")) return true
        val trimmed = phone.trim()
        // A leading + marks an international number, so 01 is then not a local trunk.
        return trimmed.startsWith("01") && !trimmed.startsWith("+")
    }

    /**
     * Normalize [phone] for a `wa.me` deep link — digits only, no leading
     * `+`, WITH the country code. A purely local Malaysian number
     * (`0123456789`) has its trunk `0` swapped for `60`; an already-dialable
     * number (`+60…`, `60…`) is left as its bare digits.
     */
    fun whatsAppDigits(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        val local = digits.startsWith("0") && !phone.trim().startsWith("+")
        // Reuses the trunk 0: "012-345 6789" becomes "60123456789".
        return if (local) "6$digits" else digits
    }
}
