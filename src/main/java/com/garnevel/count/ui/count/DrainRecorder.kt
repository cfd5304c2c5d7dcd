package com.garnevel.count.ui.count

import com.garnevel.count.di.AppContainer

/** The recorder's drain trigger: a reference to the container's triggerDrain. */
internal fun drainRecorder(container: AppContainer): () -> Unit = container::triggerDrain
