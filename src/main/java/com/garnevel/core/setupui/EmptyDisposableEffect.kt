package com.garnevel.core.setupui

import androidx.compose.runtime.DisposableEffectResult

/** [DisposableEffectResult] que não faz nada ao ser descartado. */
class EmptyDisposableEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
