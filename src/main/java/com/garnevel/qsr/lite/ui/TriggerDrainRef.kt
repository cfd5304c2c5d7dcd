package com.garnevel.qsr.lite.ui

import com.garnevel.qsr.lite.di.AppContainer

/** Force the outbox poller's next drain pass right now. */
internal typealias TriggerDrainRef = () -> Unit

/**
 * A bound reference: the container is fixed now, and each invocation triggers a drain.
 */
internal fun triggerDrainRef(container: AppContainer): TriggerDrainRef = container::triggerDrain
