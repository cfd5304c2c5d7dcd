/*
 * Builds a no-argument callback that confirms the given line by its lineId.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

internal fun scanLineConfirm(
    line: QuickReceiveLineUi,
    onConfirmLine: (UUID) -> Unit,
): () -> Unit = { onConfirmLine(line.lineId) }
