/*
 * Row of a three-column CancellationLogMirror read: the log id, its till and the LogTs text.
 */
package com.garnevel.core.data.db.cancellationLogMirror

public data class SelectDrainedForRetention(
    public val cancellationLogId: String,
    public val salesTillId: String,
    public val logTs: String,
)
