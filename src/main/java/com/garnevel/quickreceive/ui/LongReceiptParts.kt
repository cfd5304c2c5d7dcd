/*
 * Groups pending document pages into long-receipt segments: a page flagged continuesPrevious joins
 * the page before it, and an unflagged page starts a new segment. The list helpers keep that flag
 * consistent after pages are removed or filtered, so index 0 never continues anything.
 * longReceiptPositions reads the segments back as part numbers. Pages round-trip through JSON
 * draft objects, with content encoded and decoded by caller-supplied functions.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID
import org.json.JSONObject

/** Treats the whole list as one receipt: every page after the first continues the previous one. */
internal fun List<QuickReceivePendingDocumentPage>.asLongReceiptParts():
    List<QuickReceivePendingDocumentPage> = mapIndexed { index, page ->
    page.copy(continuesPrevious = index > 0)
}

/**
 * Page 0 has nothing before it to continue, so its flag is cleared; every other page is returned
 * unchanged.
 */
internal fun List<QuickReceivePendingDocumentPage>.withRollStartsRepaired():
    List<QuickReceivePendingDocumentPage> = mapIndexed { index, page ->
    if (index == 0 && page.continuesPrevious) page.copy(continuesPrevious = false) else page
}

/** Removing part one must not make the surviving first segment a child. */
internal fun List<QuickReceivePendingDocumentPage>.withoutPendingPage(
    id: UUID,
): List<QuickReceivePendingDocumentPage> {
    val index = indexOfFirst { it.id == id }
    if (index < 0) return this
    val removed = this[index]
    val remaining = toMutableList()
    remaining.removeAt(index)
    // If the removed page started a segment, the page that slid into its slot becomes the new
    // start; for example, removing A from [A, B+, C+] leaves [B, C+].
    if (!removed.continuesPrevious && index < remaining.size &&
        remaining[index].continuesPrevious
    ) {
        remaining[index] = remaining[index].copy(continuesPrevious = false)
    }
    return remaining.withRollStartsRepaired()
}

/**
 * Keeps pages that have content and are not duplicates; a continuation page whose
 * segment start was just dropped becomes the start of a new segment.
 */
internal fun List<QuickReceivePendingDocumentPage>.acceptedAfter(
    isDuplicate: (QuickReceivePendingDocumentPage) -> Boolean,
): List<QuickReceivePendingDocumentPage> {
    val remaining = mutableListOf<QuickReceivePendingDocumentPage>()
    var droppedPreviousPart = false
    for (page in this) {
        // A page is rejected when it is empty, when isDuplicate flags it, or when its bytes equal
        // those of a page already kept.
        val rejected = page.content.isEmpty() ||
            isDuplicate(page) || remaining.any { it.content.contentEquals(page.content) }
        if (rejected) {
            // Only rejecting a segment start sets the flag, and a rejected continuation leaves it
            // as it was, so rejecting A and B in [A, B+, C+] still turns C into a start.
            if (!page.continuesPrevious) droppedPreviousPart = true
            continue
        }
        remaining += if (page.continuesPrevious && droppedPreviousPart) page.copy(continuesPrevious = false) else page
        droppedPreviousPart = false
    }
    return remaining
}

internal fun List<QuickReceivePendingDocumentPage>.longReceiptPositions():
    List<LongReceiptPosition?> {
    val positions = MutableList<LongReceiptPosition?>(size) { null }
    var start = 0
    while (start < size) {
        var end = start + 1
        // Extends the segment across continuation pages; one-page segments keep null, so [A, B+,
        // C] gives [1 of 2, 2 of 2, null].
        while (end < size && this[end].continuesPrevious) end++
        val parts = end - start
        if (parts > 1) {
            for (index in start until end) {
                positions[index] = LongReceiptPosition(index - start + 1, parts)
            }
        }
        start = end
    }
    return positions
}

internal fun QuickReceivePendingDocumentPage.toDraftJson(
    encode: (ByteArray) -> String,
): JSONObject = JSONObject()
    .put("id", id.toString())
    .put("fileName", fileName)
    .put("extension", extension)
    .put("mimeType", mimeType)
    .put("continuesPrevious", continuesPrevious)
    .put("contentBase64", encode(content))

/**
 * A blank or missing contentBase64 gives an empty array without calling decode, while a missing id
 * makes getString throw.
 */
internal fun pendingDocumentPageFromDraft(
    page: JSONObject,
    decode: (String) -> ByteArray,
): QuickReceivePendingDocumentPage = QuickReceivePendingDocumentPage(
    id = UUID.fromString(page.getString("id")),
    fileName = page.optString("fileName", "receiving-document.jpg"),
    extension = page.optString("extension", ".jpg"),
    mimeType = page.optString("mimeType", "image/jpeg"),
    content = page.optString("contentBase64").let { if (it.isBlank()) ByteArray(0) else decode(it) },
    continuesPrevious = page.optBoolean("continuesPrevious", false),
)
