/*
 * Builds a callback that checks needsMatch each time it runs. It sends lineId to onMatchLine if
 * true, else to onEditLine.
 */
package com.garnevel.quickreceive.ui

import java.util.UUID

internal fun scanLineMatchOrEdit(
    line: QuickReceiveLineUi,
    onMatchLine: (UUID) -> Unit,
    onEditLine: (UUID) -> Unit,
): () -> Unit = { (if (line.needsMatch) onMatchLine else onEditLine)(line.lineId) }
