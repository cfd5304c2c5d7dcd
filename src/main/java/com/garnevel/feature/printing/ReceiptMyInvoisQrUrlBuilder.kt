/*
 * Turns a configured URL template into a MyInvois QR link. It validates the template, mints a
 * signed receipt token only when the template asks for one, and replaces each `<name>` placeholder
 * with a percent-encoded receipt, store or till value. urlFor checks the design flag and the
 * account number, then calls build. build runs templateError first, so the later steps can assume
 * a non-blank template that has only supported tokens, a receipt identifier and an absolute
 * http(s) form. Failures come back as messages in the result, and urlFor turns any failure into
 * null.
 */
package com.garnevel.feature.printing

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptDesign
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.Store
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

object ReceiptMyInvoisQrUrlBuilder {
    private val supportedTokens = setOf(
        "receipt-no",
        "no",
        "receipt-number",
        "receipt-id",
        "token",
        "date",
        "timestamp",
        "account-no",
        "till-no",
        "store-code",
        "store-id",
        "customer-id",
        "customer-name",
        "customer-tax-id",
        "supplier-tin",
        "supplier-registration-no",
        "supplier-registration-type",
        "supplier-sst-no"
    )
    /**
     * Any one of these names meets the receipt-identifier rule. The three number aliases and
     * receipt-id all count.
     */
    private val requiredReceiptTokens = setOf("receipt-no", "no", "receipt-number", "receipt-id")
    /**
     * Names may use only letters, digits and hyphens, so text such as "<a b>" is not a token and
     * stays literal.
     */
    private val tokenPattern = Regex("<([A-Za-z0-9-]+)>")
    private val absoluteHttpUrl = Regex("""^https?://[^/?#\s]+(?:[/?#]|$)""", RegexOption.IGNORE_CASE)
    /**
     * This writes seven fractional-second digits and an offset such as +08:00.
     */
    private val roundTrip: DateTimeFormatter = DateTimeFormatter
        .ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSxxx", Locale.ROOT)
    private val isoDate: DateTimeFormatter = DateTimeFormatter
        .ofPattern("uuuu-MM-dd", Locale.ROOT)

    /**
     * Builds the MyInvois QR URL when the design enables it and an account number is set.
     * Input: receipt design, receipt, store, optional till, and account number.
     * Output: the expanded, percent-encoded URL, or null when disabled, missing or invalid.
     */
    fun urlFor(
        design: ReceiptDesign,
        receipt: Receipt,
        store: Store,
        till: SalesTill?,
        accountNo: String?
    ): String? {
        // A blank account number turns the QR off even when the template is valid.
        if (!design.showMyInvoisQr || accountNo.isNullOrBlank()) return null
        val result = build(
            template = design.myInvoisQrUrlTemplate,
            receipt = receipt,
            store = store,
            till = till,
            accountNo = accountNo
        )
        // This returns null whenever the build did not succeed.
        return result.url.takeIf { result.success }
    }

    /**
     * Expands managed tokens in a MyInvois QR URL template.
     * Input: the template, receipt snapshot, and optional accountNo.
     * Output: a result containing either the expanded URL or a friendly failure message.
     */
    fun build(
        template: String?,
        receipt: Receipt,
        store: Store,
        till: SalesTill?,
        accountNo: String?,
        tokenLifetime: Duration = MyInvoisReceiptToken.DEFAULT_LIFETIME
    ): ReceiptMyInvoisQrBuildResult {
        // templateError rejects null and blank templates, so the `!!` below cannot throw.
        templateError(template)?.let { return ReceiptMyInvoisQrBuildResult.failure(it) }
        val receiptToken = when {
            // When the template has no `<token>` (the check ignores case), nothing is minted and
            // no signing secret is needed.
            template!!.tokensIn().none { it.equals(RECEIPT_TOKEN, ignoreCase = true) } -> null
            // An epoch timestamp is treated as unset, because the token's expiry is the timestamp
            // plus tokenLifetime.
            receipt.timestamp.toInstant() == Instant.EPOCH ->
                return ReceiptMyInvoisQrBuildResult.failure(
                    "MyInvois QR token needs the receipt timestamp to date its request window."
                )
            else -> MyInvoisReceiptToken.mint(
                store.myInvoisQrSecret,
                store.storeId,
                receipt.receiptId,
                receipt.timestamp.plus(tokenLifetime)
            ) ?: return ReceiptMyInvoisQrBuildResult.failure(
                "MyInvois QR token requires the store's QR signing secret, which is not set."
            )
        }
        // Only substituted values are encoded, so characters such as '&' or '/' in receipt data
        // cannot change the URL's structure. Literal template text stays as written, apart from
        // surrounding whitespace, which is trimmed.
        val url = tokenPattern.replace(template.trim()) { match ->
            match.groupValues[1]
                .resolveMyInvoisQrToken(receipt, store, till, accountNo, receiptToken)
                .percentEncodeUriData()
        }
        return ReceiptMyInvoisQrBuildResult.ok(url)
    }

    /**
     * The checks run in a fixed order: unknown tokens, then a receipt identifier, then the
     * `<token>`/`<receipt-id>` pairing, then the URL shape. Only the first failure is reported.
     */
    private fun templateError(template: String?): String? {
        val value = template?.trim().orEmpty()
        if (value.isEmpty()) return "MyInvois QR URL template is required."
        val tokens = value.tokensIn()
        // For tokens Foo, foo and bar, the message is "Unknown MyInvois QR token: <bar>, <Foo>.".
        // distinctBy keeps the first spelling of each name, and the list is then sorted without
        // regard to case.
        val unknown = tokens.filter { it.lowercase(Locale.ROOT) !in supportedTokens }
            .distinctBy { it.lowercase(Locale.ROOT) }.sortedWith(String.CASE_INSENSITIVE_ORDER)
        if (unknown.isNotEmpty()) return "Unknown MyInvois QR token: ${unknown.joinToString(", ") { "<$it>" }}."
        if (tokens.none { token -> token.lowercase(Locale.ROOT) in requiredReceiptTokens }) {
            // Any of the four names in requiredReceiptTokens passes this check, even though the
            // message names only two of them.
            return "MyInvois QR URL template must include <receipt-no> or <receipt-id>."
        }
        if (tokens.any { it.equals(RECEIPT_TOKEN, ignoreCase = true) } &&
            tokens.none { it.equals(RECEIPT_ID_TOKEN, ignoreCase = true) }
        ) {
            return "MyInvois QR URL template using <token> must also include <receipt-id>."
        }
        if (!absoluteHttpUrl.containsMatchIn(
                tokenPattern.replace(value) { "value" }.trim()
            )
        ) {
            return "MyInvois QR URL template must be an absolute HTTP or HTTPS URL."
        }
        return null
    }

    /**
     * The result keeps duplicates and the original case, so callers compare names
     * case-insensitively.
     */
    private fun String.tokensIn(): List<String> = tokenPattern.findAll(this)
        .map { it.groupValues[1] }
        .toList()

    // Resolves a managed token name to its actual value from the receipt/store/till
    // context, or the minted receipt token for `<token>`. A token that is managed
    // but has no source value resolves to an empty string rather than failing.
    private fun String.resolveMyInvoisQrToken(
        receipt: Receipt,
        store: Store,
        till: SalesTill?,
        accountNo: String?,
        receiptToken: String?
    ): String = when (lowercase(Locale.ROOT)) {
        "account-no" -> accountNo ?: ""
        "customer-id" -> receipt.customerId.takeIf { it != EMPTY_UUID }?.toString() ?: ""
        "customer-name" -> receipt.customerName
        "customer-tax-id" -> receipt.customerTaxId.orEmpty()
        "receipt-id" -> receipt.receiptId.toString()
        "receipt-no", "no", "receipt-number" -> receipt.no
        "store-code" -> store.code
        "store-id" -> (receipt.storeId.takeIf { it != EMPTY_UUID } ?: store.storeId).toString()
        "date" -> receipt.date.format(isoDate)
        "timestamp" -> receipt.timestamp.format(roundTrip)
        "till-no" -> receipt.tillNo.ifEmpty { till?.no.orEmpty() }
        "supplier-tin" -> store.taxRegistration.tin.orEmpty()
        "supplier-registration-no" -> store.taxRegistration.registrationNo.orEmpty()
        "supplier-registration-type" -> store.taxRegistration.registrationType.orEmpty()
        "supplier-sst-no" -> store.taxRegistration.sstRegistrationNo.orEmpty()
        "token" -> receiptToken.orEmpty()
        else -> ""
    }

    private const val RECEIPT_ID_TOKEN = "receipt-id"
    private const val RECEIPT_TOKEN = "token"

    /**
     * RFC 3986 unreserved characters are kept as they are. Every other UTF-8 byte becomes %XX with
     * uppercase hex, so "A&B é" becomes "A%26B%20%C3%A9".
     */
    private fun String.percentEncodeUriData(): String {
        val encoded = StringBuilder(length)
        for (byte in toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed, so the mask turns -61 into 195 (0xC3) before the hex
            // lookup.
            val value = byte.toInt() and 0xFF
            // Bytes of 0x80 and above map to chars outside the ASCII ranges tested below, so they
            // are always encoded.
            val char = value.toChar()
            if (char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' ||
                char == '-' || char == '.' || char == '_' || char == '~'
            ) encoded.append(char) else encoded
                .append('%')
                .append(HEX[value shr 4])
                .append(HEX[value and 0x0F])
        }
        return encoded.toString()
    }
    /**
     * Indexed by a 4-bit nibble, 0 to 15.
     */
    private const val HEX = "0123456789ABCDEF"
}
