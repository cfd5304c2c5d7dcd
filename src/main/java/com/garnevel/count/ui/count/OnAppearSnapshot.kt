package com.garnevel.count.ui.count

import com.garnevel.count.domain.CountSession

/** The model's first read: the current count session and the number of pending outbox entries. */
internal suspend fun onAppearSnapshot(model: CountViewModel): Pair<CountSession?, Long> =
    model.container.countSessionStore.current() to model.outbox.pendingCount()
