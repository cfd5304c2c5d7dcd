/*
 * Renders the document at a given index as a DocumentCard, with open and remove callbacks bound to
 * that document; an index outside items throws.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.UUID

internal class DocumentItem(
    private val items: List<QuickReceiveDocumentUi>,
    private val onOpen: (QuickReceiveDocumentUi) -> Unit,
    private val onRemove: (UUID) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val doc: QuickReceiveDocumentUi = items[index]
        // Keying remember on the callback and the document keeps one action object across
        // recompositions until either of them changes.
        val openAction = remember(onOpen, doc) { OpenDocumentAction(onOpen, doc) }
        val removeAction = remember(onRemove, doc) { RemoveDocumentAction(onRemove, doc) }
        DocumentCard(
            doc = doc,
            onOpen = openAction,
            onRemove = removeAction
        )
    }
}
