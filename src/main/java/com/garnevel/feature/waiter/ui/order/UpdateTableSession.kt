package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.TableSession

/** Writes the [ordered] session state back under [session]'s id; null when no session client is
 *  available. A failure comes back as a failed [Result] instead of being thrown. */
internal suspend fun OrderViewModel.updateTableSession(session: TableSession, ordered: TableSession) =
    container.tableSessionClient()?.update(session.tableSessionId, ordered)
