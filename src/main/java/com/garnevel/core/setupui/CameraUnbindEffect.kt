package com.garnevel.core.setupui

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

/**
 * [DisposableEffectResult] associado ao provider de câmara do QR de configuração. Marca o efeito
 * como descartado, limpa a câmara guardada e, se o provider já estiver pronto, desvincula todos
 * os use-cases CameraX; falhas ao desvincular são ignoradas.
 */
class CameraUnbindEffect(
    private val disposed: Ref.BooleanRef,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val scope: DisposableEffectScope,
    private val cameraDelegate: MutableState<Camera?>,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        cameraDelegate.value = null
        if (providerFuture.isDone) runCatching { providerFuture.get().unbindAll() }
    }
}
