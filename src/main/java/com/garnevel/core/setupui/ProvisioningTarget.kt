package com.garnevel.core.setupui

/**
 * Alvo de provisionamento extraído de um QR lido pela câmara: a URL de origem
 * [baseUrl] onde procurar a configuração e o código [setupCode] que a seleciona.
 */
data class ProvisioningTarget(
    val baseUrl: String,
    val setupCode: String,
)
