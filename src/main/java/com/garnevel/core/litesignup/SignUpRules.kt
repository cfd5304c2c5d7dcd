package com.garnevel.core.litesignup

import com.garnevel.core.designsystem.components.SetupCodeFormat
import com.garnevel.core.setupui.ProvisioningLink
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/** Pure sign-up rules, free of Android and of state. */
object SignUpRules {

    /** The old setup code — 12 characters. */
    const val OLD_SETUP_CODE_LENGTH = 12

    /** The new setup code the counter types by hand. */
    const val SETUP_CODE_LENGTH = 6

    /** A shop's own counter PIN is 6 digits. */
    const val COUNTER_PIN_LENGTH = 6

    /** The key two entries of the same kind match on — case and spaces don't count. */
    fun nameKey(name: String): String = name.trim().lowercase().replace(Regex("\\s+"), " ")

    /** Whether a category name reads as a drinks group. */
    fun isDrinkGroup(category: String?): Boolean =
        DRINK_WORDS.any { category.orEmpty().trim().lowercase().contains(it) }

    /**
     * Whether an item is a drink: its group says so, or it sits unsorted or in the default
     * category and its name says so (see [isDrinkName]).
     */
    fun isDrink(name: String, category: String?, defaultCategory: String? = null): Boolean {
        if (isDrinkGroup(category)) return true
        val cat = category?.trim().orEmpty()
        // A category that is neither unsorted nor the default category decides on its own —
        // "Grocery" isn't a drinks call however the name reads.
        if (cat.isNotEmpty() && !cat.equals(defaultCategory?.trim(), ignoreCase = true)) return false
        return isDrinkName(name)
    }

    /** Common drink words, matched as whole words. */
    private val DRINK_NAME_WORDS = setOf(
        "teh", "tea", "kopi", "coffee", "milo", "nescafe", "air", "sirap", "syrup", "jus",
        "juice", "soda", "cola", "milk", "susu", "ais", "iced", "limau", "bandung", "latte",
        "cappuccino", "mocha", "water",
    )

    /** Thai drink names often open on the drink ("ชาไทย", "น้ำส้ม") instead of a romanised word. */
    private val THAI_DRINK_STARTS = listOf("ชา", "น้ำ", "นม")

    /** ชาบู opens with the same two letters as ชา but is food. */
    private const val THAI_SHABU = "ชาบู"

    /** กาแฟ — "coffee". */
    private const val THAI_COFFEE = "กาแฟ"

    private val DRINK_WORDS = listOf("drink", "beverage", "minuman", "minum", "เครื่องดื่ม")

    /** EMVCo payload format indicator, tag 00 with a two-digit value. */
    private val FORMAT_INDICATOR = Regex("0002[0-9]{2}")

    /** Reads a name as a drink when any of its words says so. */
    fun isDrinkName(name: String): Boolean {
        val lower = name.trim().lowercase()
        if (lower.isEmpty()) return false
        // Whole words, not substrings: "tea" inside "steak" is not a drink.
        if (lower.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
                .any { it in DRINK_NAME_WORDS }
        ) return true
        // ชาบู also opens with ชา ("cha") — hot pot is food, not a drink.
        if (lower.startsWith(THAI_SHABU)) return false
        if (THAI_DRINK_STARTS.any { lower.startsWith(it) }) return true
        return lower.contains(THAI_COFFEE)
    }

    /**
     * A set's name may carry its contents in brackets ("Chicken Burger (large fries, coke, extra
     * chili)"). The part outside them is the title; the part inside, the gloss beneath it. A name
     * without brackets titles itself and has no gloss.
     */
    fun setTitle(name: String): String {
        val before = name.substringBefore('(').trim()
        // A name that opens with '(' has nothing before it, so the whole name becomes the title.
        return before.ifEmpty { name.trim() }
    }

    fun setContents(name: String): String? {
        // Runs from the first '(' to the last ')'. With no ')' the rest of the name is kept: "Set
        // (a, b" gives "a, b".
        val inside = name.substringAfter('(', "").substringBeforeLast(')').trim()
        return inside.ifEmpty { null }
    }

    /**
     * The title and gloss a set tile shows. An explicit [StarterItem.contents] wins outright — the
     * whole name becomes the title and the field the gloss, so no brackets are needed. Without one,
     * a parenthesised name splits itself (see [setTitle] / [setContents]); a plain name titles itself
     * and glosses nothing.
     */
    fun setTile(item: StarterItem): Pair<String, String?> {
        // Blank contents count as none and fall through to bracket splitting.
        item.contents?.trim()?.takeIf { it.isNotEmpty() }?.let { return item.name.trim() to it }
        return setTitle(item.name) to setContents(item.name)
    }

    /** A file's size: bytes under a kilobyte, KB (rounded up) under a megabyte, else MB to one decimal. */
    fun fileSize(bytes: Long): Pair<FileSizeUnit, String> {
        // A negative size shows as 0 bytes.
        val b = bytes.coerceAtLeast(0)
        return when {
            b < 1024L -> FileSizeUnit.Bytes to b.toString()
            // Rounded up, so 1025 bytes show as 2 KB and 1024 bytes as 1 KB.
            b < 1024L * 1024L -> FileSizeUnit.KB to ((b + 1023) / 1024).toString()
            else -> FileSizeUnit.MB to "%.1f".format(Locale.ROOT, b / (1024.0 * 1024.0))
        }
    }

    /** A setup code pasted, scanned, or read out of a link, normalized. */
    fun sanitizeSetupCode(text: String): String {
        val trimmed = text.trim()
        // Only text containing "://" is read as a link. If it can't be parsed, the text is kept as
        // typed and normalized like any code.
        val resolved = if (trimmed.contains("://")) {
            // Only the setup code is taken from a link.
            ProvisioningLink.parse(trimmed, "https://localhost")?.setupCode ?: trimmed
        } else {
            trimmed
        }
        return SetupCodeFormat.normalize(resolved)
    }

    /**
     * A setup code is ready to send when it is a complete new code, or an old twelve-character
     * one. What genuinely fails is judged by the server.
     */
    fun setupCodeReady(code: String): Boolean =
        SetupCodeFormat.isCompleteNewCode(code) || code.length == OLD_SETUP_CODE_LENGTH

    /** The problem to show for a raw setup-error code ("" = none). */
    fun setupCodeProblem(error: String): SetupCodeProblem? = when (error) {
        "" -> null
        "wrong-mode" -> SetupCodeProblem.WrongMode
        "no-code" -> SetupCodeProblem.Missing
        "unreachable" -> SetupCodeProblem.NoConnection
        "save-failed" -> SetupCodeProblem.SaveFailed
        else -> SetupCodeProblem.BadCode
    }

    /**
     * Whether a handle reads as an email. Deliberately loose: one '@' with something before it,
     * a dotted domain after it, and no spaces.
     */
    fun isEmail(raw: String): Boolean {
        val value = raw.trim()
        val at = value.indexOf('@')
        // Exactly one '@', not first. The domain holds a dot but doesn't start or end with one.
        return at > 0 && at == value.lastIndexOf('@') &&
            value.substring(at + 1).let { it.contains('.') && !it.startsWith('.') && !it.endsWith('.') } &&
            !value.contains(' ')
    }

    // ---- Price + PIN ----

    /** Parses a shop-entered price; null = not a usable price (blank, malformed, or over limits). */
    fun parsePrice(text: String): BigDecimal? {
        val clean = text.trim().replace(',', '.')
        // Allows a trailing dot ("12.") and a comma for the decimal point. Anything with more than
        // 7 integer or 2 decimal digits is refused, not rounded.
        if (clean.isEmpty() || !clean.matches(Regex("""\d{1,7}(\.\d{0,2})?"""))) return null
        return runCatching { BigDecimal(clean).setScale(2, RoundingMode.HALF_UP) }
            .getOrNull()
    }

    /** Live-price keypad input: digits with at most one '.', ≤2 decimals, ≤7 integer digits. */
    fun sanitizePriceInput(text: String): String {
        val out = StringBuilder()
        var dot = false
        var decimals = 0
        text.replace(',', '.').forEach { ch ->
            when {
                // Integer digits past the seventh are dropped, not refused. "12345678" becomes
                // "1234567".
                ch.isDigit() && !dot -> if (out.length < 7) out.append(ch)
                ch.isDigit() && dot -> if (decimals < 2) { out.append(ch); decimals++ }
                // A leading '.' gets a '0' in front, and any later '.' is ignored. "1,234.567"
                // becomes "1.23". A trailing "12." can remain, and [parsePrice] accepts it.
                ch == '.' && !dot -> { if (out.isEmpty()) out.append('0'); out.append('.'); dot = true }
            }
        }
        return out.toString()
    }

    /**
     * Always two decimals with no exponent. 5 becomes "5.00".
     */
    fun formatPrice(value: BigDecimal): String = value.setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** PINs are 6 digits — the keypad entry length (clamped to the tenant's bounds). */
    fun pinLength(config: SignUpConfig): Int =
        COUNTER_PIN_LENGTH.coerceIn(config.pinMin, config.pinMax.coerceAtLeast(config.pinMin))

    /** Repeated or sequential digit patterns ("111111", "654321") are weak. */
    fun isWeakPin(pin: String): Boolean {
        // Non-digit or single-character input is never called weak here.
        if (pin.length < 2 || pin.any { !it.isDigit() }) return false
        if (pin.all { it == pin[0] }) return true
        // Char minus Char is an Int. "123456" has every step +1. The wrap "890123" doesn't count
        // as sequential.
        val deltas = (0 until pin.length - 1).map { pin[it + 1] - pin[it] }
        return deltas.all { it == 1 } || deltas.all { it == -1 }
    }

    // ---- Payment QR ----

    /**
     * Strict MPM (EMVCo) QR check: format indicator, length 20..1024, the CRC tag last, and
     * CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) computed over everything up to and including
     * "6304".
     */
    fun isPaymentQr(text: String): Boolean {
        // The 20-character floor keeps the substrings below inside the text.
        if (text.length !in 20..1024) return false
        if (!FORMAT_INDICATOR.matches(text.take(6))) return false
        // The last four characters are the CRC value itself. The four before them must be tag 63
        // with length 04.
        val crcAt = text.length - 4
        if (text.substring(crcAt - 4, crcAt) != "6304") return false
        // The CRC covers everything up to and including "6304", but not its own four digits.
        return crc16(text.substring(0, crcAt)).equals(text.substring(crcAt), ignoreCase = true)
    }

    /**
     * Bitwise CRC-16/CCITT-FALSE over the UTF-8 bytes. The standard check input "123456789" gives
     * "29B1".
     */
    fun crc16(data: String): String {
        var crc = 0xFFFF
        for (b in data.toByteArray(Charsets.UTF_8)) {
            // The 0xFF mask stops a negative Byte from sign-extending into the upper bits before
            // it is folded into the high byte.
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                val hi = crc and 0x8000
                // Kotlin Int is 32 bits, so the shift is masked back to 16. Without the mask, bits
                // above 0xFFFF would build up.
                crc = (crc shl 1) and 0xFFFF
                if (hi != 0) crc = crc xor 0x1021
            }
        }
        // Always four upper-case, zero-padded hex digits. [isPaymentQr] compares them ignoring
        // case.
        return "%04X".format(crc)
    }

    fun showGoogle(config: SignUpConfig, webClientId: String): Boolean =
        config.google && webClientId.isNotBlank()

    /**
     * True when two choice groups share a name, or two non-blank choices in one group do —
     * case and surrounding spaces don't count.
     */
    fun hasDuplicateChoiceNames(groups: List<ChoiceGroup>): Boolean {
        // Group names are compared without dropping blanks, so two unnamed groups count as
        // duplicates. Blank options are skipped below.
        if (groups.map { it.name.trim().lowercase() }.let { it.size != it.toSet().size }) return true
        return groups.any { group ->
            group.options.map { it.name.trim().lowercase() }.filter { it.isNotEmpty() }
                .let { it.size != it.toSet().size }
        }
    }

    /**
     * The payee's name out of a QR code's tag 59. Null when the tag is missing or the format
     * doesn't hold up.
     */
    fun qrMerchantName(text: String): String? {
        val value = text.trim()
        var i = 0
        // Walks two-digit tag, two-digit length, body entries. "5903ABC" gives "ABC".
        while (i + 4 <= value.length) {
            val tag = value.substring(i, i + 2)
            // A length that isn't two digits means the text isn't this format, so the walk stops
            // with null.
            val len = value.substring(i + 2, i + 4).toIntOrNull()?.takeIf { it >= 0 } ?: return null
            // A body running past the end of the text is malformed, not truncated data to salvage.
            if (i + 4 + len > value.length) return null
            val body = value.substring(i + 4, i + 4 + len)
            // The first tag 59 decides. A blank name gives null rather than an empty label.
            if (tag == "59") return body.trim().ifEmpty { null }
            i += 4 + len
        }
        return null
    }

    // ---- First-run defaults, chosen from the device's country ----

    /** A supported shop country ("MY" or "TH") from a region code, else null. */
    fun shopCountry(code: String?): String? =
        code?.trim()?.uppercase()?.takeIf { it == "MY" || it == "TH" }

    /**
     * Anything other than "TH", including null, falls back to the Malaysian default. The same
     * holds for the two below.
     */
    fun currencyOf(country: String?): String = if (country.equals("TH", true)) "THB" else "MYR"

    fun taxNameOf(country: String?): String = if (country.equals("TH", true)) "VAT" else "SST"

    fun timeZoneOf(country: String?): String =
        if (country.equals("TH", true)) "Asia/Bangkok" else "Asia/Kuala_Lumpur"

    /** The device country's defaults for a new shop — currency, tax, time zone. */
    fun pinCountryFromDevice(countryCode: String?): PinCountry? = shopCountry(countryCode)?.let {
        PinCountry(it, currencyOf(it), taxNameOf(it), timeZoneOf(it), false)
    }

    /** The welcome credit a shop starts with. */
    fun welcomeCredit(currency: String?): BigDecimal =
        if (currency.equals("THB", true)) BigDecimal("10.00") else BigDecimal("1.00")

    /** Three one-tap first reloads, sized to the currency. */
    fun defaultTopUps(currency: String?): List<BigDecimal> =
        (if (currency.equals("THB", true)) listOf(100, 500, 1000) else listOf(10, 50, 100)).map { it.toBigDecimal() }

    /** The lowest price per scan, by currency. */
    fun minimumScanPrice(currency: String?): BigDecimal =
        if (currency.equals("THB", true)) BigDecimal("0.40") else BigDecimal("0.05")

    /** Whole scans the remaining credit covers at [scanPrice]; null when no price is set. */
    fun scansFor(amount: BigDecimal, scanPrice: BigDecimal?): Int? =
        scanPrice?.takeIf { it.signum() > 0 }?.let { amount.divide(it, 0, RoundingMode.DOWN).toInt() }

    /** True when [left] credit can't cover one scan at the floor (or the entered [scanPrice]). */
    fun creditTooLow(left: BigDecimal, currency: String?, scanPrice: BigDecimal?): Boolean =
        left < (scanPrice?.takeIf { it.signum() > 0 } ?: minimumScanPrice(currency))

    /**
     * Keeps digits only and cuts to the first six. Letters and separators are dropped, not
     * rejected.
     */
    fun sanitizeCode(text: String): String = text.filter(Char::isDigit).take(SETUP_CODE_LENGTH)
}
