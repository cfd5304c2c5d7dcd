package com.garnevel.core.sync

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.garnevel.core.data.normalizeScanCode
import com.garnevel.core.model.Product
import com.garnevel.core.model.ProductType
import com.garnevel.core.model.ServerKnownScan
import com.garnevel.core.model.ServerKnownScanReason
import com.garnevel.core.model.UomType
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Product lookup against the headquarters' read-only product-lookup endpoints
 * (`<base>/api/product-lookup/...`), authenticated with a bearer token.
 */
class ProductLookupClient(
    baseUrl: String,
    private val token: String,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base = baseUrl.trimEnd('/')
    private val mapper = ObjectMapper()

    /**
     * GET product-lookup/resolve?barcode=<code>. Returns null when HQ doesn't
     * resolve the code to a product. Never returns null for a transport or HTTP
     * failure (that throws), so an outage can't look like an unknown barcode.
     * Prefer [resolveScan], which also surfaces why a code is unresolved.
     */
    suspend fun resolve(code: String): ProductLookup? =
        (resolveScan(code) as? ScanResolution.Found)?.lookup

    /**
     * GET product-lookup/resolve?barcode=<code>, surfacing everything it returns:
     * a found product, a retired product with its `reason`, or an unknown code.
     *
     * Like [resolve], a transport or HTTP failure throws rather than returning.
     */
    suspend fun resolveScan(code: String): ScanResolution {
        val scan = normalizeScanCode(code)
        // A code that normalises to empty returns Unknown without a request.
        if (scan.isEmpty()) return ScanResolution.Unknown
        // A blank body comes back as null and is treated as an unknown code.
        val json = get("resolve?barcode=${encode(scan)}") ?: return ScanResolution.Unknown
        val product = json.findFieldIgnoreCase("product")
        val hasProduct = !product.isMissingNode && !product.isNull
        // A missing or non-boolean `found` counts as false, so the response is read as a retired
        // or unknown code.
        if (json.findFieldIgnoreCase("found").asBoolean(false)) {
            if (!hasProduct) return ScanResolution.Unknown // malformed: found w/o product
            val packs = toPacks(product)
            // indexOfFirst gives -1 when no pack matches; coercing to 0 picks the first pack.
            return ScanResolution.Found(
                ProductLookup(
                    product = toProduct(product),
                    packs = packs,
                    // The pack whose barcode was scanned; base pack if none matches.
                    matchedIndex = packs.indexOfFirst { it.barcode.equals(scan, true) }.coerceAtLeast(0),
                ),
            )
        }
        // A null reason is a genuine unknown barcode; only a recognised reason
        // means HQ knows this product.
        val reason = retiredReasonOf(json.findFieldIgnoreCase("reason").textOrNull())
            ?: return ScanResolution.Unknown
        // Names/id are taken from the top level first, then from the nested `product`.
        fun pick(vararg keys: String): String? =
            keys.firstNotNullOfOrNull { k -> json.findFieldIgnoreCase(k).textOrNull() }
                ?: if (hasProduct) keys.firstNotNullOfOrNull { k -> product.findFieldIgnoreCase(k).textOrNull() } else null
        // Unlike toProduct, an unparseable productId here becomes null instead of throwing.
        return ScanResolution.Retired(
            reason = reason,
            name = pick("name", "productName"),
            productId = pick("productId")?.let { runCatching { UUID.fromString(it) }.getOrNull() },
        )
    }

    /**
     * Resolve a scanned barcode to the reason it's not on this device, if HQ says
     * anything on it; null when HQ doesn't know the code.
     */
    suspend fun serverKnownScan(code: String): ServerKnownScan? =
        when (val r = resolveScan(code)) {
            is ScanResolution.Found -> ServerKnownScan(
                reason = if (r.lookup.product.isDiscontinued) {
                    ServerKnownScanReason.Discontinued
                } else {
                    // HQ resolves the code to a live product, so the only reason left is that this
                    // device lacks it.
                    ServerKnownScanReason.NotOnDevice
                },
                name = r.lookup.product.name.takeIf { it.isNotBlank() },
            )
            is ScanResolution.Retired -> ServerKnownScan(
                reason = when (r.reason) {
                    RetiredReason.Discontinued -> ServerKnownScanReason.Discontinued
                    RetiredReason.Trashed -> ServerKnownScanReason.Trashed
                },
                name = r.name,
            )
            ScanResolution.Unknown -> null
        }

    /**
     * GET product-lookup/search?term=&top=. Returns an empty list for a term
     * shorter than [MIN_TERM] chars (after trimming) without a round trip.
     * `top` defaults to [DEFAULT_TOP].
     */
    suspend fun search(term: String, top: Int = DEFAULT_TOP): List<ProductLookup> {
        // Length is checked after trimming, so "  a " counts as one character and returns empty.
        val t = term.trim()
        if (t.length < MIN_TERM) return emptyList()
        val json = get("search?term=${encode(t)}&top=$top") ?: return emptyList()
        // Accept either a bare top-level array or `{ "value": [...] }`.
        val array = (if (json.isArray) json else json.findFieldIgnoreCase("value")).takeIf { it.isArray }
            ?: return emptyList()
        return array.map { item ->
            // Search rows use the same field names as the resolve product object,
            // so toProduct/toPacks parse them as-is.
            ProductLookup(
                product = toProduct(item),
                packs = toPacks(item),
            )
        }
    }

    /**
     * GET against the product-lookup endpoints on the IO dispatcher. Throws on a
     * transport error or any non-2xx response; returns null for a blank body.
     */
    private suspend fun get(path: String): JsonNode? = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$base/api/product-lookup/$path")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
        // use closes the response on every path, including the throw below.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("Product lookup failed: HTTP ${resp.code}")
            }
            val body = resp.body?.string()
            // Malformed JSON throws from readTree, so it surfaces as a failure rather than an
            // unknown code.
            if (body.isNullOrBlank()) null else mapper.readTree(body)
        }
    }

    /**
     * Packs from `barcodes[]`; a missing or non-positive factor counts as 1.
     * When `barcodes[]` is absent or empty, falls back to a single factor-1 pack
     * on `code`.
     */
    private fun toPacks(product: JsonNode): List<PackOption> {
        val barcodes = product.findFieldIgnoreCase("barcodes")
        if (barcodes.isArray && !barcodes.isEmpty) {
            // A factor of 0, -6 or non-numeric text becomes 1; "12" stays 12.
            return barcodes.map { b ->
                PackOption(
                    barcode = b.findFieldIgnoreCase("barcode").asText(""),
                    factor = decimalOr(b.findFieldIgnoreCase("factor"), BigDecimal.ONE)
                        .let { if (it > BigDecimal.ZERO) it else BigDecimal.ONE },
                    label = b.findFieldIgnoreCase("label").textOrNull(),
                )
            }
        }
        // This fallback pack carries no label, and its barcode is empty when `code` is missing.
        return listOf(PackOption(product.findFieldIgnoreCase("code").asText(""), BigDecimal.ONE))
    }

    /**
     * Builds a [Product] from a resolve or search object; unmapped fields keep
     * [Product]'s defaults.
     *
     * canSell comes from HQ when present; otherwise everything except a
     * `RawMaterial` type can be sold.
     */
    private fun toProduct(n: JsonNode): Product {
        val type = enumOr<ProductType>(n.findFieldIgnoreCase("type"), ProductType.InventoryGoods)
        val canSellNode = n.findFieldIgnoreCase("canSell")
        val canSell = if (canSellNode.isMissingNode || canSellNode.isNull) {
            // This compares the raw type text with exact case, independently of the enum fallback
            // above.
            n.findFieldIgnoreCase("type").textOrNull() != "RawMaterial"
        } else {
            // A present value Jackson can't read as a boolean falls back to true.
            canSellNode.asBoolean(true)
        }
        // A missing or malformed productId makes UUID.fromString throw, which fails the whole
        // resolve or search rather than skipping the row.
        return Product(
            productId = UUID.fromString(n.findFieldIgnoreCase("productId").asText()),
            name = n.findFieldIgnoreCase("name").asText(""),
            code = n.findFieldIgnoreCase("code").asText(""),
            sku = n.findFieldIgnoreCase("sku").textOrNull(),
            isDiscontinued = n.findFieldIgnoreCase("isDiscontinued").asBoolean(false),
            isLeftOutOfCount = n.findFieldIgnoreCase("isLeftOutOfCount").asBoolean(false),
            category = n.findFieldIgnoreCase("category").textOrNull(),
            buying = decimalOr(n.findFieldIgnoreCase("buying"), BigDecimal.ZERO),
            selling = decimalOr(n.findFieldIgnoreCase("selling"), BigDecimal.ZERO),
            trackInventory = n.findFieldIgnoreCase("trackInventory").asBoolean(true),
            type = type,
            uomType = enumOr(n.findFieldIgnoreCase("uomType"), UomType.None),
            canSell = canSell,
        )
    }

    // An unknown enum value falls back to the default instead of failing the
    // whole lookup/search.
    private inline fun <reified E : Enum<E>> enumOr(node: JsonNode, default: E): E =
        if (node.isMissingNode || node.isNull) default else runCatching { enumValueOf<E>(node.asText()) }.getOrDefault(default)

    /**
     * Matches a field name regardless of case, scanning fields in document order, so the first of
     * two keys differing only in case wins. A node that isn't an object has no fields and yields
     * MissingNode.
     */
    private fun JsonNode.findFieldIgnoreCase(name: String): JsonNode =
        fields().asSequence()
            .firstOrNull { it.key.equals(name, ignoreCase = true) }
            ?.value
            ?: MissingNode.getInstance()

    /**
     * Blank text counts as absent, so "  " behaves like a missing field.
     */
    private fun JsonNode.textOrNull(): String? =
        takeIf { !it.isMissingNode && !it.isNull }?.asText()?.takeIf { it.isNotBlank() }

    /**
     * Text that isn't a decimal, such as "abc", yields the fallback instead of throwing.
     */
    private fun decimalOr(node: JsonNode, fallback: BigDecimal): BigDecimal =
        if (node.isMissingNode || node.isNull) fallback else runCatching { BigDecimal(node.asText("0")) }.getOrDefault(fallback)

    /**
     * Maps HQ's `found:false` `reason` token to a [RetiredReason] by member name,
     * ignoring case and surrounding whitespace, or null when it matches none.
     */
    private fun retiredReasonOf(raw: String?): RetiredReason? {
        // For example " trashed " matches Trashed.
        val token = raw?.trim() ?: return null
        return RetiredReason.entries.firstOrNull { it.name.equals(token, ignoreCase = true) }
    }

    /**
     * Form encoding turns a space into '+', so "ab c" is sent as "ab+c".
     */
    private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")

    companion object {
        /** Default number of search results. */
        const val DEFAULT_TOP = 25

        /** Below this term length, no search request is made. */
        const val MIN_TERM = 2
    }
}
