/*
 * Builds a no-argument callback that sends the given line's lineId to onMatchLine.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

internal fun scanLineMatch(
    line: QuickReceiveLineUi,
    onMatchLine: (UUID) -> Unit,
): () -> Unit = { onMatchLine(line.lineId) }
