/*
 * Ties an executor's lifetime to a Compose effect, so disposing the result shuts that executor
 * down.
 */
package com.garnevel.core.setupui

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/** [DisposableEffectResult] que desliga o [ExecutorService] da câmara. */
class ExecutorShutdownEffect(private val analysisExecutor: java.util.concurrent.ExecutorService) :
    DisposableEffectResult {
    override fun dispose() {
        // Already submitted tasks may still finish, but new submissions are rejected, and this
        // call returns without waiting.
        analysisExecutor.shutdown()
    }
}
