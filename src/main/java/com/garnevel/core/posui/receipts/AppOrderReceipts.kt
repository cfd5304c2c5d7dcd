/*
 * Turns receipt JSON into AppOrderReceipt rows, builds a capped list of dates, filters rows by a
 * search term, and renders the rows as a lazy list section. parse accepts either a bare array or
 * an object that wraps the array under one of several keys. Each entry is read by row, which
 * accepts PascalCase or camelCase field names and drops entries without a valid OrderId.
 * appOrderReceiptItems adds a heading and one AppOrderReceiptRow per receipt. Each card takes its
 * payment label and QR check from the AppOrderReceipts object and its figure from the receipt's
 * amount.
 */
package com.garnevel.core.posui.receipts

import com.fasterxml.jackson.databind.JsonNode
import com.garnevel.core.posui.R
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.posui.automationId
import java.math.BigDecimal
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Parsing and matching helpers for app order receipts. */
object AppOrderReceipts {
    /**
     * Upper bound on how many dates days returns, however long the span is.
     */
    const val MAX_DAYS: Int = 7

    /** String resource for a payment type's label, or null if the type is unknown. */
    fun paymentTypeLabel(type: String): Int? = when (type.lowercase()) {
        "cashatpickup" -> R.string.aor_pay_cash_pickup
        "cashondelivery" -> R.string.aor_pay_cod
        "qr" -> R.string.aor_pay_qr
        "promptpayqr" -> R.string.aor_pay_promptpay
        "duitnowqr" -> R.string.aor_pay_duitnow
        "banktransfer" -> R.string.aor_pay_transfer
        else -> null
    }

    /**
     * The check ignores case, so "PromptPayQR" counts; the card uses it to decide whether to draw
     * the QR icon.
     */
    fun isQr(type: String): Boolean = type.lowercase() in setOf("qr", "promptpayqr", "duitnowqr")

    /**
     * Blank text gives an empty list. Malformed JSON is not caught here, so the exception from
     * readTree reaches the caller.
     */
    fun parse(text: String): List<AppOrderReceipt> {
        if (text.isBlank()) return emptyList()
        val root = JsonCodec.mapper.readTree(text)
        // Wrapper keys are tried in this order, and the first one whose value is an array wins.
        // For example, {"value":{},"items":[...]} skips value and uses items. If no key holds an
        // array, the result is empty.
        val array = when {
            root.isArray -> root
            else -> listOf("value", "Receipts", "receipts", "Items", "items")
                .mapNotNull(root::get)
                .firstOrNull { it.isArray }
        } ?: return emptyList()

        // Entries that row rejects are dropped. Sorting newest first puts rows with a null time
        // last, because sortedByDescending ranks null below every value.
        return array.mapNotNull(::row).sortedByDescending { it.at }
    }

    /**
     * Returns null, which skips the entry, when OrderId is absent, null or not a UUID. Every other
     * field falls back to a default instead of failing, and an At value that cannot be parsed
     * becomes null.
     */
    private fun row(n: JsonNode): AppOrderReceipt? {
        val id = field(n, "OrderId")?.asText()?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            ?: return null
        return AppOrderReceipt(
            orderId = id,
            orderNo = field(n, "OrderNo")?.asText().orEmpty(),
            receiptNo = field(n, "ReceiptNo")?.asText()?.takeIf { it.isNotBlank() },
            at = field(n, "At")?.asText()?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() },
            method = field(n, "Method")?.asText().orEmpty(),
            paymentType = field(n, "PaymentType")?.asText().orEmpty(),
            status = field(n, "Status")?.asText().orEmpty(),
            foodSen = sen(n, "FoodSen"),
            feeSen = sen(n, "FeeSen"),
            tipSen = sen(n, "TipSen"),
            toShopSen = sen(n, "ToShopSen"),
            feeTo = field(n, "FeeTo")?.asText()?.takeIf { it.isNotBlank() },
            channel = field(n, "Channel")?.asText()?.takeIf { it.isNotBlank() }
                ?: "KhaiDelivery",
            counter = field(n, "Counter")?.asBoolean() ?: false,
        )
    }

    /** Local date range, newest first, hard-capped to 7 days. */
    fun days(start: LocalDate, endInclusive: LocalDate): List<LocalDate> {
        // A reversed range gives no dates.
        if (endInclusive.isBefore(start)) return emptyList()
        // Walks back from the end date so the newest day comes first. For example, start 1 Mar and
        // end 10 Mar yield 10 Mar down to 4 Mar, seven dates, and 1–3 Mar are dropped.
        return generateSequence(endInclusive) { it.minusDays(1) }
            .takeWhile { !it.isBefore(start) }
            .take(MAX_DAYS)
            .toList()
    }

    /**
     * A blank term matches every row. Otherwise the trimmed term is searched, ignoring case, in
     * order number, receipt number and payment type; e.g. " qr " matches paymentType "DuitNowQR".
     */
    fun matches(row: AppOrderReceipt, term: String): Boolean {
        val trimmed = term.trim()
        if (trimmed.isEmpty()) return true
        return row.orderNo.contains(trimmed, true)
            || row.receiptNo?.contains(trimmed, true) == true
            || row.paymentType.contains(trimmed, true)
    }

    /** Looks up [name], falling back to its camelCase form; JSON null counts as missing. */
    private fun field(node: JsonNode, name: String): JsonNode? {
        // The exact name is tried first, so "OrderId" wins over "orderId" when both are present.
        val value = node.get(name)
            ?: node.get(name.replaceFirstChar { it.lowercase() })
        return value?.takeUnless { it.isNull }
    }

    /**
     * Accepts numbers or numeric strings, so 1250 and "1250" both give 1250. "12.50", a missing
     * field or a JSON null gives 0, and a fractional JSON number is truncated by asLong.
     */
    private fun sen(node: JsonNode, name: String): Long = field(node, name)?.let { value ->
        if (value.isNumber) value.asLong()
        else value.asText().toLongOrNull() ?: 0L
    } ?: 0L
}

/** Date/time format for the receipt's time on the detail line. */
private val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM, HH:mm")

/** The app-order section items: a heading with the count, then one card per order. Emits nothing when empty. */
fun LazyListScope.appOrderReceiptItems(rows: List<AppOrderReceipt>, zone: ZoneId?) {
    if (rows.isEmpty()) return
    // The fixed key keeps the heading's identity stable across updates, and the heading string
    // gets the row count as its argument.
    item(key = "appOrdersHeader") {
        Text(
            stringResource(R.string.aor_heading, rows.size),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp).automationId("appOrderReceiptsHeader"),
        )
    }
    // Keys combine "app-" with orderId, so orderId must be unique within rows, because lazy list
    // keys must not repeat.
    items(count = rows.size, key = { "app-${rows[it].orderId}" }) { i ->
        AppOrderReceiptRow(rows[i], zone)
    }
}

/** One app-order receipt card — title, time/method/receipt line, payment chip, amount. */
@Composable
internal fun AppOrderReceiptRow(row: AppOrderReceipt, zone: ZoneId?) {
    // The automation ids of the card and the chip both embed orderNo.
    Surface(
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth().automationId("appOrderReceipt-${row.orderNo}"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes the leftover width, so the chip and the amount keep their
            // natural size.
            Column(modifier = Modifier.weight(1f)) {
                // Web-store orders use their own title string, and both title strings take orderNo
                // as their argument.
                Text(
                    stringResource(if (row.isWebShop) R.string.aor_title_web else R.string.aor_title, row.orderNo),
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
                )
                // Only "delivery" / "pickup" get a tag; any other method is left out of the line.
                val methodTag = when (row.method.lowercase()) {
                    "delivery" -> stringResource(R.string.aor_delivery)
                    "pickup" -> stringResource(R.string.aor_pickup)
                    else -> null
                }
                // Null parts are skipped, so the line joins only the parts that exist; e.g. a
                // pickup with a time and no receipt number reads "3 Mar, 14:05 · " followed by the
                // pickup label. With no zone, the time keeps the receipt's own offset.
                Text(
                    listOfNotNull(
                        row.at?.let { (if (zone != null) it.atZoneSameInstant(zone) else it.toZonedDateTime()).format(HHMM) },
                        methodTag,
                        row.receiptNo,
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Payment chip: the mapped label, or the raw payment type when there's no mapping.
            val payment = AppOrderReceipts.paymentTypeLabel(row.paymentType)?.let { stringResource(it) } ?: row.paymentType
            // An empty paymentType has no mapping and gives a blank label, so no chip is drawn.
            if (payment.isNotBlank()) {
                Surface(
                    color = Color(0xFFFED9D4),
                    contentColor = Color(0xFF8F3831),
                    shape = MaterialTheme.shapes.small,
                    modifier = Modifier.automationId("appOrderReceiptPayment-${row.orderNo}"),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon depends on the raw type, not on the shown label, so an unmapped
                        // QR-like type still gets no icon.
                        if (AppOrderReceipts.isQr(row.paymentType)) Icon(Icons.Filled.QrCode2, contentDescription = null, modifier = Modifier.size(14.dp))
                        Text(payment, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // The main figure is amount, which switches to toShopSen when the fee goes to the
                // shop.
                MoneyText(row.amount, color = Color(0xFF8F3831), style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace))
                // Only deliveries whose fee goes to the shop list the fee separately, ignoring
                // case. The fee is feeSen at two decimals, so feeSen 400 shows 4.00.
                if (row.method.equals("Delivery", true) && row.feeTo.equals("Shop", true)) {
                    Text(stringResource(R.string.aor_delivery_fee), style = MaterialTheme.typography.labelSmall)
                    MoneyText(BigDecimal.valueOf(row.feeSen, 2), color = Color(0xFF8F3831), style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
                }
            }
        }
    }
}
