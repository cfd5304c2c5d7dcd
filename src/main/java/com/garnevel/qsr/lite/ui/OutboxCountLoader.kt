package com.garnevel.qsr.lite.ui

import com.garnevel.qsr.lite.di.AppContainer

/**
 * The Queued chip's outbox snapshot, with no Result boundary.
 */
internal typealias OutboxCountLoader = suspend () -> Long

/**
 * Unlike the queued count loader, this runs on the caller's dispatcher, not IO.
 */
internal fun outboxCountLoader(container: AppContainer): OutboxCountLoader = {
    container.outbox.pendingCount()
}
