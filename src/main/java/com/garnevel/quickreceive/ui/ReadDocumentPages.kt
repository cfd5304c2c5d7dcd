/*
 * Turns picked Uris into pending document pages. Each page holds a fresh id, a name, an extension,
 * a MIME type and the file's full bytes.
 */
package com.garnevel.quickreceive.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import com.garnevel.core.stockops.Uuid7

internal fun readDocumentPages(context: Context, uris: List<Uri>): List<QuickReceivePendingDocumentPage> {
    val resolver = context.contentResolver
    return uris.mapIndexed { index, uri ->
        val pageNumber = index + 1
        // The name falls back from the provider's display name to the Uri's last path segment,
        // then to a numbered default. Numbering starts at 1.
        val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
            }
            ?: uri.lastPathSegment
            ?: "receiving-document-page-$pageNumber"
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        // A null stream throws, which aborts the whole list.
        val bytes = resolver.openInputStream(uri)?.use { stream -> stream.readBytes() }
            ?: error("Could not read page $pageNumber.")
        QuickReceivePendingDocumentPage(
            id = Uuid7.next(),
            fileName = displayName,
            extension = "." + displayName.substringAfterLast('.', "jpg"),
            mimeType = mimeType,
            content = bytes,
        )
    }
}
