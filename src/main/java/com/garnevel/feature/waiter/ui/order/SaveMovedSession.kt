package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.TableSession

/** Persists [moved] (already carrying the new table id) over [session]. Best-effort; returns
 *  the update result, or null when no table-session client is available. */
internal suspend fun OrderViewModel.saveMovedSession(session: TableSession, moved: TableSession): Result<Unit>? =
    container.tableSessionClient()?.update(session.tableSessionId, moved)
