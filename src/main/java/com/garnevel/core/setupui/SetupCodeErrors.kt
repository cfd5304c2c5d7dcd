package com.garnevel.core.setupui

import com.garnevel.core.provisioning.ProvisionRefusalCode
import com.garnevel.core.provisioning.SetupCodeTooManyAttempts

/**
 * Códigos de erro sentinela que a máquina de estado partilha para a UI traduzir.
 */
object SetupCodeErrors {
    const val REFUSED_PREFIX = "refused:"
    const val TOO_MANY_PREFIX = "too-many:"

    /** Codifica um erro Throwable num código sentinela ou null se não reconhecido. */
    fun of(e: Throwable): String? = when (e) {
        is SetupCodeTooManyAttempts -> tooMany(e.retryAfterSec)
        else -> null
    }

    /** Codifica uma recusa de provisionamento numa mensagem sentinela. */
    fun refused(code: ProvisionRefusalCode): String = "$REFUSED_PREFIX${code.wire}"

    /** Decodifica uma mensagem de erro sentinela para uma recusa conhecida. */
    fun refusal(error: String?): ProvisionRefusalCode? {
        if (error?.startsWith(REFUSED_PREFIX) != true) return null
        return ProvisionRefusalCode.fromWire(error.removePrefix(REFUSED_PREFIX))
    }

    /** Codifica um bloqueio de [retryAfterSec] segundos numa mensagem sentinela. */
    fun tooMany(retryAfterSec: Int): String = "$TOO_MANY_PREFIX$retryAfterSec"

    /** Extrai os segundos de bloqueio de uma mensagem sentinela ou null. */
    fun retryAfterSec(error: String?): Int? {
        if (error?.startsWith(TOO_MANY_PREFIX) != true) return null
        return error.removePrefix(TOO_MANY_PREFIX).toIntOrNull()
    }
}
