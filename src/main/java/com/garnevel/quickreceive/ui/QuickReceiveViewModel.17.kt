package com.garnevel.quickreceive.ui

import com.garnevel.core.model.ConsignmentDocket
import com.garnevel.core.model.ConsignmentDocketLine
import com.garnevel.core.stockops.ConsignmentDeliveryDto
import com.garnevel.core.stockops.ConsignmentVendorDto
import com.garnevel.core.stockops.QuickReceiveAttachment
import com.garnevel.core.stockops.QuickReceiveDocumentAnalysisResult
import com.garnevel.core.stockops.QuickReceiveDocumentResult
import com.garnevel.core.stockops.QuickReceiveExpectedLine
import com.garnevel.core.stockops.QuickReceiveLine
import com.garnevel.core.stockops.ReceivableProductDto
import com.garnevel.core.stockops.StockAuditScanResult
import com.garnevel.core.stockops.StockScanRetiredReason
import com.garnevel.core.stockops.SupplierOption
import com.garnevel.core.stockops.Uuid7
import com.garnevel.quickreceive.R

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

private fun QuickReceiveDocumentUi.documentNumber(): String? = ref?.trim()?.takeIf { it.isNotEmpty() }

/** First delivery note number and first invoice number, falling back to any numbered document for the invoice. */
internal fun supplierDocumentNumbers(documents: List<QuickReceiveDocumentUi>): Pair<String?, String?> {
    // Only the first delivery note with a non-blank number counts.
    val deliveryNo = documents.firstNotNullOfOrNull {
        it.takeIf { q -> q.type == QuickReceiveDocType.DeliveryNote }?.documentNumber()
    }
    val invoiceNo = documents.firstNotNullOfOrNull {
        it.takeIf { q -> q.type == QuickReceiveDocType.Invoice }?.documentNumber()
    } ?: documents.firstNotNullOfOrNull { it.documentNumber() }
    return deliveryNo to invoiceNo
}

/** Keeps one document per trimmed reference, or per id when it has none. */
internal fun List<QuickReceiveDocumentUi>.supplierDocuments(): List<QuickReceiveDocumentUi> {
    val seen = HashSet<String>()
    return filter { doc ->
        val key = doc.ref?.trim()?.takeIf { it.isNotEmpty() } ?: doc.id.toString()
        // add() returns false for a key already seen, so only the first document per key is kept.
        seen.add(key)
    }
}

/** Corrects the number across sibling pages that represent the same supplier document. */
internal fun List<QuickReceiveDocumentUi>.withDocumentNumber(
    documentId: UUID,
    number: String,
): List<QuickReceiveDocumentUi> {
    val selected = firstOrNull { it.id == documentId } ?: return this
    val sourceRef = selected.ref?.trim()?.takeIf { it.isNotEmpty() }
    // Pages are siblings when their trimmed references are equal.
    val sourcePage = if (sourceRef == null) listOf(selected) else filter { it.ref?.trim() == sourceRef }
    // A blank number clears the reference but leaves file names unchanged.
    val corrected = number.trim().takeIf { it.isNotEmpty() }
    return map { document ->
        val pageIndex = sourcePage.indexOfFirst { it.id == document.id }
        if (pageIndex < 0) return@map document
        val newFileName = when {
            corrected == null -> document.fileName
            // Example: three pages corrected to "B7" are named "B7 - page 1" to "B7 - page 3", in
            // list order.
            sourcePage.size > 1 -> "$corrected - page ${pageIndex + 1}"
            else -> corrected
        }
        document.copy(ref = corrected, fileName = newFileName)
    }
}

internal fun QuickReceiveUiState.withRetiredScanMiss(
    barcode: String,
    productName: String,
    reason: StockScanRetiredReason,
): QuickReceiveUiState = copy(
    searchQuery = "",
    status = QuickReceiveStatus.error(
        when (reason) {
            StockScanRetiredReason.Discontinued -> R.string.receive_status_product_discontinued
            StockScanRetiredReason.Trashed -> R.string.receive_status_product_trashed
        },
        productName.ifBlank { barcode },
    ),
    busy = false,
)

internal fun StockAuditScanResult.toPendingReceiveProduct(barcode: String): PendingReceiveProduct? {
    // Null unless the scan found a product that has an id.
    val productId = productId ?: return null
    if (!found) return null
    return PendingReceiveProduct(
        productId = productId,
        barcode = barcode,
        productCode = productCode.ifBlank { barcode },
        productName = productName.ifBlank { "Unnamed product" },
        unit = "each",
        unitCost = unitCost,
        isNew = false,
        packFactor = packFactor.toInt().coerceAtLeast(1),
        packLabel = packLabel,
        sellingPrice = sellingPrice,
    )
}

/**
 * A zero expected quantity marks this as an unexpected scan, which document analysis keeps only
 * when no document line covers it.
 */
internal fun PendingReceiveProduct.toReceiveLine(quantity: Int): QuickReceiveLineUi = QuickReceiveLineUi(
    productId = productId,
    barcode = barcode,
    productCode = productCode,
    productName = productName,
    rawProductText = productName,
    unit = unit,
    unitCost = unitCost,
    expectedQuantity = BigDecimal.ZERO,
    isNew = isNew,
    quantity = quantity,
    sellingPrice = sellingPrice,
    vendorSellingPrice = vendorSellingPrice,
)

/**
 * Lines without a product id are grouped by code, barcode and raw text. This stops every unmatched
 * line from merging into the one all-zero id group.
 */
internal fun List<QuickReceiveLineUi>.toSubmitLines(): List<QuickReceiveLine> =
    groupBy { if (it.productId != UUID(0, 0)) it.productId.toString() else "${it.productCode}|${it.barcode}|${it.rawProductText.orEmpty()}" }.values.map { group ->
        val receipts = group.filter { it.kind == QuickReceiveLineKind.Receive }
        val returns = group.filter { it.kind == QuickReceiveLineKind.Return }
        // groupBy never produces an empty group, so first() always has a line when no receipt
        // exists.
        val representative = receipts.firstOrNull() ?: returns.first()
        QuickReceiveLine(
            productId = representative.productId,
            barcode = representative.barcode,
            productCode = representative.productCode,
            productName = representative.productName,
            rawProductText = representative.rawProductText,
            unit = representative.unit,
            isNew = group.any { it.isNew },
            expectedQuantity = receipts.fold(BigDecimal.ZERO) { total, line -> total.add(line.expectedQuantity) },
            quantity = receipts.sumOf { it.quantity }.toBigDecimal(),
            returnQuantity = (returns.sumOf { it.quantity } + receipts.sumOf { it.returnQuantity }).toBigDecimal(),
            unitCost = group.firstOrNull { it.unitCost > BigDecimal.ZERO }?.unitCost ?: representative.unitCost,
            vendorSellingPrice = group.firstNotNullOfOrNull { it.vendorSellingPrice },
        )
    }

/**
 * One line always forms exactly one group, so single() holds.
 */
internal fun QuickReceiveLineUi.toSubmitLine(): QuickReceiveLine = listOf(this).toSubmitLines().single()

/** Converts documents to submit attachments; documents already stored are sent without content. */
internal fun List<QuickReceiveDocumentUi>.toSubmitAttachments(): List<QuickReceiveAttachment> =
    map {
        QuickReceiveAttachment(
            it.storeId,
            it.fileName,
            it.type.apiType,
            it.ref,
            it.extension,
            if (it.storeId.isNullOrBlank()) it.content else ByteArray(0),
        )
    }

internal fun QuickReceiveUiState.toCollectionDocket(): ConsignmentDocket =
    ConsignmentDocket(
        no = settlementNo,
        supplierName = supplierName,
        vendorSharePercent = selectedVendor?.vendorSharePercent ?: BigDecimal("100"),
        recordedAt = receivedAt,
        receivedBy = receivedBy,
        lines = countedLines.map {
            ConsignmentDocketLine(
                productName = it.productName,
                quantityOrMissing = it.deliveredQuantity,
                returned = it.returnedQuantity,
                waste = it.waste,
                posSold = it.posSoldQuantity,
                unitPriceMinor = it.unitPrice,
                totalMinor = it.payableAmount,
                countedBack = it.countedBack,
                missing = it.collected,
                ownUse = it.ownUse,
            )
        },
    )

internal fun QuickReceiveUiState.toDeliveryDocket(): ConsignmentDocket =
    ConsignmentDocket(
        no = postedReference,
        supplierName = supplierName,
        recordedAt = receivedAt,
        receivedBy = receivedBy,
        lines = cartLines.filter { it.kind == QuickReceiveLineKind.Receive }.map {
            ConsignmentDocketLine(productName = it.productName, quantityOrMissing = it.quantity.toBigDecimal(), unitPriceMinor = it.displayPrice)
        },
    )

internal fun ConsignmentDeliveryDto.toDocket(): ConsignmentDocket =
    ConsignmentDocket(
        no = no,
        supplierName = supplierName,
        recordedAt = recordedAt?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() } ?: date.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime(),
        receivedBy = receivedBy,
        lines = lines.map { ConsignmentDocketLine(productName = it.productName, quantityOrMissing = it.quantityReceived, unitPriceMinor = it.unitPrice) },
    )

internal fun filterDeliveries(deliveries: List<ConsignmentDeliveryDto>, query: String): List<ConsignmentDeliveryDto> {
    val words = query.searchWords()
    if (words.isEmpty()) return deliveries
    return deliveries.filter { delivery ->
        val haystack = buildString {
            append(delivery.supplierName).append(' ')
            append(delivery.no).append(' ')
            append(delivery.receivedBy.orEmpty()).append(' ')
            delivery.lines.forEach {
                append(it.productName).append(' ')
                append(it.productCode).append(' ')
            }
        }.lowercase()
        // Every word must appear somewhere, in any order. Example: "milk smith" matches supplier
        // "Smith" with a "Milk" line.
        words.all(haystack::contains)
    }
}

/** Filters vendors by name and code; without a query, optionally keeps only those with an open settlement. */
internal fun filterVendors(
    vendors: List<ConsignmentVendorDto>,
    query: String,
    openSettlementsOnly: Boolean = false,
): List<ConsignmentVendorDto> {
    val words = query.searchWords()
    // The open-settlement filter only applies with an empty query; a search covers all vendors.
    if (words.isEmpty()) return if (openSettlementsOnly) vendors.filter { it.openSettlement != null } else vendors
    return vendors.filter { vendor ->
        val haystack = "${vendor.name} ${vendor.code}".lowercase()
        words.all(haystack::contains)
    }
}

/**
 * A blank query yields no words, so callers return the list unfiltered.
 */
private fun String.searchWords(): List<String> =
    trim().lowercase().split("\\s+".toRegex()).filter(String::isNotBlank)

/**
 * The product code is used as both barcode and product code.
 */
internal fun ReceivableProductDto.toPendingReceiveProduct(): PendingReceiveProduct =
    PendingReceiveProduct(productId, code, code, name.ifBlank { "Unnamed product" }, "each", unitCost = unitCost, isNew = false, sellingPrice = sellingPrice)

internal fun QuickReceiveUiState.withVendorProductsLoading(): QuickReceiveUiState =
    copy(vendorProducts = emptyList(), productsLoading = true, vendorProductsLoadFailed = false)

/**
 * A response for a supplier that is no longer selected is ignored, so a late load cannot replace
 * the current vendor's products.
 */
internal fun QuickReceiveUiState.withVendorProducts(supplierId: UUID, products: List<ReceivableProductDto>): QuickReceiveUiState =
    if (selectedVendor?.supplierId == supplierId) copy(vendorProducts = products, productsLoading = false, vendorProductsLoadFailed = false) else this

internal fun QuickReceiveUiState.withSupplierPicked(option: SupplierOption): QuickReceiveUiState =
    copy(
        supplierName = option.name,
        scannedSupplierId = option.supplierId,
        scannedSupplierName = option.name,
    )

internal fun QuickReceiveUiState.withSupplierTyped(value: String): QuickReceiveUiState {
    val typedExistingSupplier = value.trim().takeIf(String::isNotEmpty)?.let { typedName ->
        supplierOptions.firstOrNull { it.name.equals(typedName, ignoreCase = true) }
    }
    // A name that matches an option, ignoring case, adopts that supplier's id. The typed text is
    // still kept exactly as entered.
    val supplierAccepted = typedExistingSupplier?.let { withSupplierPicked(it) } ?: this
    return supplierAccepted.copy(supplierName = value)
}

/** Returns the scanned supplier only while the reviewed supplier name still matches it; never for consignment. */
internal fun QuickReceiveUiState.matchedSupplierIdForPost(): UUID? {
    if (isConsignment) return null
    val scannedSupplierId = scannedSupplierId ?: return null
    val current = supplierName.trim()
    // Matches ignore case and surrounding spaces. A blank name never matches.
    return scannedSupplierId.takeIf {
        current.equals(scannedSupplierName.trim(), ignoreCase = true) && current.isNotBlank()
    }
}

/**
 * Same supplier guard as a successful load.
 */
internal fun QuickReceiveUiState.withVendorProductsFailed(supplierId: UUID): QuickReceiveUiState =
    if (selectedVendor?.supplierId == supplierId) copy(productsLoading = false, vendorProductsLoadFailed = true) else this

internal fun QuickReceiveUiState.withProductSearchOpened(query: String): QuickReceiveUiState =
    copy(
        sheet = QuickReceiveSheet.ProductSearch,
        status = QuickReceiveStatus.none,
        productSearchQuery = query,
        productSearchResults = emptyList(),
        productSearchLoading = false,
    )

internal fun QuickReceiveUiState.withProductSearchResults(query: String, results: List<ReceivableProductDto>): QuickReceiveUiState =
    if (sheet == QuickReceiveSheet.ProductSearch && query == productSearchQuery) {
        copy(productSearchResults = results, productSearchLoading = false)
    } else this

internal fun QuickReceiveUiState.withSearchedProductChosen(product: ReceivableProductDto): QuickReceiveUiState =
    copy(
        searchQuery = "",
        sheet = QuickReceiveSheet.Quantity,
        pendingProduct = product.toPendingReceiveProduct(),
        editingLineId = null,
        quantityText = "1",
        quantityInputStarted = false,
        productSearchQuery = "",
        productSearchResults = emptyList(),
        productSearchLoading = false,
        status = QuickReceiveStatus.none,
    )

/** Adds the pending product's packs to its existing line, or puts a new line at the top. */
internal fun QuickReceiveUiState.withPendingQuantityAdded(packs: Int): QuickReceiveUiState {
    val product = pendingProduct ?: return this
    // Example: a pack factor of 12 and 2 packs adds 24 units.
    val units = product.packFactor * packs
    fun sameLine(ui: QuickReceiveLineUi): Boolean =
        ui.productId == product.productId ||
            (product.barcode.isNotBlank() && ui.barcode.equals(product.barcode, ignoreCase = true))
    val updated = lines.firstOrNull(::sameLine)?.let {
        it.copy(
            quantity = it.quantity + units,
            vendorSellingPrice = product.vendorSellingPrice ?: it.vendorSellingPrice,
        )
    } ?: product.toReceiveLine(units)
    return copy(
        searchQuery = "",
        sheet = QuickReceiveSheet.None,
        pendingProduct = null,
        editingLineId = null,
        quantityText = "1",
        quantityInputStarted = false,
        newProductName = "",
        newProductCode = "",
        newProductUnit = "each",
        newProductCost = "",
        lines = listOf(updated) + lines.filterNot(::sameLine),
        status = QuickReceiveStatus.info(R.string.receive_status_added_pack, product.describe(packs), product.productName),
    )
}

internal fun QuickReceiveExpectedLine.toReceiveLines(prefill: Boolean = false): List<QuickReceiveLineUi> {
    // Negative expected quantities become 0. Expected returns may arrive signed either way, so
    // only their size is used.
    val expected = expectedQuantity.max(BigDecimal.ZERO)
    val returnExpected = expectedReturnQuantity.abs()
    return listOf(
        QuickReceiveLineUi(
            productId = productId,
            barcode = barcode.orEmpty(),
            productCode = productCode,
            productName = productName.ifBlank { rawProductText.orEmpty().ifBlank { "Unmatched document item" } },
            rawProductText = rawProductText,
            unit = "each",
            unitCost = unitCost,
            catalogueCost = catalogueCost,
            quantity = if (prefill) expected.setScale(0, RoundingMode.HALF_UP).toInt() else 0,
            expectedQuantity = expected,
            isNew = false,
            kind = QuickReceiveLineKind.Receive,
            matchStatus = matchStatus,
            returnQuantity = if (prefill) returnExpected.setScale(0, RoundingMode.HALF_UP).toInt() else 0,
            expectedReturnQuantity = returnExpected,
            sellingPrice = sellingPrice,
            suggestions = suggestions,
            matchScore = matchScore,
        ),
    )
}

internal fun QuickReceiveExpectedLine.toReceiveLine(): QuickReceiveLineUi = toReceiveLines().first()

internal fun QuickReceiveUiState.withScannedProduct(
    pending: PendingReceiveProduct,
    scannedBarcode: String,
): QuickReceiveUiState {
    val scannedRows = lines.indices.filter { index ->
        val line = lines[index]
        (line.productId != UUID(0, 0) && line.productId == pending.productId) ||
            (line.barcode.isNotBlank() && line.barcode.equals(scannedBarcode, ignoreCase = true)) ||
            (line.productCode.isNotBlank() && line.productCode.equals(pending.productCode, ignoreCase = true))
    }
    // A receive row is preferred over a return row for the same product.
    val rowIndex = scannedRows.firstOrNull { lines[it].kind == QuickReceiveLineKind.Receive }
        ?: scannedRows.firstOrNull()
        ?: -1
    // An unmatched scan adds a new unexpected line of 1 at the top.
    if (rowIndex < 0) {
        return copy(
            searchQuery = "",
            lines = listOf(pending.toReceiveLine(1)) + lines,
            status = QuickReceiveStatus.info(R.string.receive_status_added_unexpected, pending.productName),
        )
    }
    val current = lines[rowIndex]
    val updated = current.copy(
        productId = pending.productId,
        barcode = scannedBarcode,
        productCode = pending.productCode,
        productName = pending.productName,
        unitCost = if (current.unitCost > BigDecimal.ZERO) current.unitCost else pending.unitCost,
        sellingPrice = pending.sellingPrice ?: current.sellingPrice,
        quantity = current.quantity + 1,
        matchStatus = "Scanned",
    )
    val updatedLines = lines.toMutableList().also { it[rowIndex] = updated }
    // Return rows show the expected figure with a minus sign. stripTrailingZeros with
    // toPlainString turns 5.00 into "5" and 10 into "10", not "1E+1".
    val status = if (updated.expectedQuantity > BigDecimal.ZERO) {
        QuickReceiveStatus.info(
            R.string.receive_status_scanned_of,
            updated.productName,
            updated.signedQuantity().toString(),
            ((if (updated.kind == QuickReceiveLineKind.Return) "-" else "") +
                updated.expectedQuantity.stripTrailingZeros().toPlainString()),
        )
    } else {
        QuickReceiveStatus.info(R.string.receive_status_scanned, updated.productName, updated.signedQuantity().toString())
    }
    return copy(searchQuery = "", lines = updatedLines, status = status)
}

internal fun QuickReceiveUiState.withDocumentAnalysis(
    result: QuickReceiveDocumentAnalysisResult,
    pages: List<QuickReceivePendingDocumentPage> = emptyList(),
): QuickReceiveUiState {
        // Same product by the receiver's non-empty id, barcode or product code.
        fun QuickReceiveLineUi.sameProduct(candidate: QuickReceiveLineUi): Boolean =
            (productId != UUID(0, 0) && productId == candidate.productId) ||
                (barcode.isNotBlank() && barcode.equals(candidate.barcode, ignoreCase = true)) ||
                (productCode.isNotBlank() && productCode.equals(candidate.productCode, ignoreCase = true))
        // Document lines keep the quantity, line id and return quantity of an existing line of the
        // same kind and product. Analysing another page therefore does not reset counts already
        // entered.
        val documentLines = result.items.flatMap { document ->
            document.toReceiveLines(prefill = true).map { line ->
                lines.firstOrNull { it.kind == line.kind && it.sameProduct(line) }?.let { existing ->
                    line.copy(quantity = existing.quantity, lineId = existing.lineId, returnQuantity = existing.returnQuantity)
                } ?: line
            }
        }
        // Scans with no expected quantity survive only if no document line now covers the same
        // product, whatever its kind.
        val preservedScans = cartLines.filter { line ->
            line.expectedQuantity == BigDecimal.ZERO &&
                documentLines.none { line.sameProduct(it) }
        }
        // Expected rows from earlier slips that the new result does not cover again are kept, so
        // several slips build one list.
        val preservedRows = lines.filter { line ->
            line.expectedQuantity > BigDecimal.ZERO && documentLines.none { line.kind == it.kind && line.sameProduct(it) }
        }
        // An unrecognised type name makes valueOf throw, so the current document type is kept.
        val type = runCatching { QuickReceiveDocType.valueOf(result.documentType) }.getOrDefault(documentType)
        val extractedPages = result.documents.ifEmpty {
            listOf(QuickReceiveDocumentResult(result.documentStoreId, result.fileName, result.extension, result.mimeType))
        }
        // Result pages pair with the submitted pages by position. A result page with no matching
        // pending page gets a new id and empty content.
        val extractedDocuments = extractedPages.mapIndexed { index, extractedPage ->
            val page = pages.getOrNull(index)
            QuickReceiveDocumentUi(
                page?.id ?: Uuid7.next(),
                type,
                result.documentNo?.let {
                    // The page suffix is added only when the result reported more than one page.
                    if (result.documents.size > 1) "$it - page ${index + 1}" else it
                } ?: page?.fileName ?: extractedPage.fileName,
                result.documentNo,
                extractedPage.fileName,
                extractedPage.extension,
                extractedPage.mimeType,
                extractedPage.documentStoreId,
                page?.content ?: byteArrayOf(),
            )
        }
        // Without a per-page list, the result describes one page, so only the first pending page
        // is removed from the queue.
        val consumedPages = if (result.documents.isEmpty()) pages.take(1) else pages
        val matchedPurchaseOrderId = result.purchaseOrderId ?: selectedPurchaseOrderId
        val matchedPurchaseOrderNo = result.purchaseOrderNo ?: selectedPurchaseOrderNo
        val reviewedSupplierName = result.supplierName.ifBlank { supplierName }
        return copy(
            supplierName = reviewedSupplierName,
            selectedPurchaseOrderId = matchedPurchaseOrderId,
            selectedPurchaseOrderNo = matchedPurchaseOrderNo,
            documentDate = result.date,
            documentDateFromSlip = true,
            analyzingDocument = false,
            destination = QuickReceiveDestination.Scan,
            lines = mergeReturnRows(preservedScans + preservedRows + documentLines),
            documents = documents + extractedDocuments,
            pendingDocumentPages = withRollStartsRepaired(
                pendingDocumentPages.filter { page -> consumedPages.none { it.id == page.id } },
            ),
            status = QuickReceiveStatus.info(R.string.receive_status_pages_read, extractedDocuments.size.toString(), documentLines.size.toString()),
            busy = false,
            supplierKey = result.supplierKey.ifBlank { supplierKey },
            scannedSupplierId = if (result.supplierName.isBlank()) scannedSupplierId else result.supplierId,
            scannedSupplierName = result.supplierName.ifBlank { scannedSupplierName },
            documentKind = result.documentKind,
            documentTotal = combinedDocumentTotal(result),
            documentCharges = combinedDocumentCharges(result),
            catalogueChanged = false,
            documentAssociationCheck = null,
        )
}

/**
 * The content becomes a single pending page with a new id.
 */
internal fun QuickReceiveUiState.withDocumentAnalysis(
    result: QuickReceiveDocumentAnalysisResult,
    documentContent: ByteArray,
): QuickReceiveUiState =
    withDocumentAnalysis(
        result,
        listOf(QuickReceivePendingDocumentPage(Uuid7.next(), result.fileName, result.extension, result.mimeType, documentContent)),
    )

/** Queues new pages, skipping any whose content is already pending or attached. */
internal fun QuickReceiveUiState.withPendingDocumentPages(pages: List<QuickReceivePendingDocumentPage>): QuickReceiveUiState {
    // Duplicates are found by byte-equal content, against both queued pages and attached
    // documents.
    val accepted = acceptedAfter(pages) { candidate ->
        pendingDocumentPages.any { it.content.contentEquals(candidate.content) } ||
            documents.any { it.content.contentEquals(candidate.content) }
    }
    if (accepted.isEmpty()) {
        // When every page is a duplicate, the queue is left unchanged.
        return copy(status = QuickReceiveStatus.error(R.string.receive_status_pages_duplicate))
    }
    return copy(
        pendingDocumentPages = withRollStartsRepaired(pendingDocumentPages + accepted),
        status = QuickReceiveStatus.info(
            R.string.receive_status_pages_added,
            accepted.size.toString(),
            (pendingDocumentPages.size + accepted.size).toString(),
        ),
    )
}

/** A slip for a new document number adds its total to the earlier ones; otherwise its own total is used. */
private fun QuickReceiveUiState.combinedDocumentTotal(result: QuickReceiveDocumentAnalysisResult): BigDecimal? =
    if (documents.isEmpty() || result.documentNo?.takeIf(String::isNotBlank)?.let { ref -> documents.any { it.ref == ref } } == true) {
        result.documentTotal
    } else {
        documentTotal?.let { total -> result.documentTotal?.let { total + it } }
    }

private fun QuickReceiveUiState.combinedDocumentCharges(
    result: QuickReceiveDocumentAnalysisResult,
): List<QuickReceiveSlipCharge> {
    val addedCharges = result.documentCharges.map { QuickReceiveSlipCharge(Uuid7.next(), it) }
    // Follows the same rule as the total: the slip's charges replace the earlier ones unless the
    // slip is for a new document number, in which case they are appended.
    return if (documents.isEmpty() || result.documentNo?.takeIf(String::isNotBlank)?.let { ref -> documents.any { it.ref == ref } } == true) {
        addedCharges
    } else {
        documentCharges + addedCharges
    }
}

internal fun QuickReceiveUiState.withReceivedAt(value: OffsetDateTime): QuickReceiveUiState =
    copy(
        receivedAt = value,
        documentDate = if (documentDateFromSlip && !isConsignment) documentDate else value.toLocalDate(),
    )

/** Opens the quantity sheet for the given line. */
internal fun QuickReceiveUiState.withLineQuantityEditorOpened(lineId: UUID): QuickReceiveUiState {
    val line = lines.firstOrNull { it.lineId == lineId } ?: return this
    return copy(
        sheet = QuickReceiveSheet.Quantity,
        pendingProduct = PendingReceiveProduct(
            productId = line.productId,
            barcode = line.barcode,
            productCode = line.productCode,
            productName = line.productName,
            unit = line.unit,
            unitCost = line.unitCost,
            isNew = line.isNew,
            sellingPrice = line.sellingPrice,
            vendorSellingPrice = line.vendorSellingPrice,
        ),
        editingLineId = line.lineId,
        quantityText = line.quantity.toString(),
        quantityInputStarted = false,
        catalogueMatchSearch = null,
        status = QuickReceiveStatus.none,
    )
}

/**
 * Applies the typed quantity to the line being edited. A vendor selling price from the pending
 * product is also set on the other lines of the same product.
 */
internal fun QuickReceiveUiState.withEditedQuantityConfirmed(): QuickReceiveUiState {
    val targetId = editingLineId ?: return this
    // Non-numeric text leaves the state unchanged. Negative values become 0.
    val quantity = quantityText.toIntOrNull()?.coerceAtLeast(0) ?: return this
    val targetLine = lines.firstOrNull { it.lineId == targetId } ?: return this
    val standardSellingPrice = pendingProduct?.vendorSellingPrice
    val updated = lines.map { line ->
        when {
            line.lineId == targetId -> line.copy(quantity = quantity, vendorSellingPrice = standardSellingPrice ?: line.vendorSellingPrice)
            // A vendor price from the sheet also applies to every other line with the same product
            // id.
            line.productId == targetLine.productId && standardSellingPrice != null -> line.copy(vendorSellingPrice = standardSellingPrice)
            else -> line
        }
    }
    return copy(
        lines = updated,
        sheet = QuickReceiveSheet.None,
        pendingProduct = null,
        quantityText = "1",
        quantityInputStarted = false,
        editingLineId = null,
        status = QuickReceiveStatus.info(R.string.receive_status_updated_line, targetLine.productName, targetLine.signedQuantity(quantity).toString()),
    )
}

/** Appends a digit to the quantity being typed (up to four digits), or starts a new quantity. */
internal fun QuickReceiveUiState.withQuantityDigit(digit: String): QuickReceiveUiState {
    // Any non-digit character rejects the whole input.
    if (digit.any { it !in '0'..'9' }) return this
    // The first digit after opening replaces the preset "1", and any digit replaces a lone "0".
    // Leading zeros are stripped, so typing "0" first leaves "", which is shown as "0".
    val normalised = (if (!quantityInputStarted || quantityText == "0") {
        digit
    } else {
        // Further digits are ignored once four are entered, which caps the quantity at 9999.
        if (quantityText.length >= 4) quantityText else quantityText + digit
    }).trimStart('0')
    return copy(
        quantityText = normalised.ifBlank { "0" },
        quantityInputStarted = true,
    )
}
