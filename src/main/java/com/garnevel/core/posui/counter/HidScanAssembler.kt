/*
 * Turns keystrokes from a keyboard-emulating scanner into whole codes. onChar accumulates
 * characters and the gaps between them. onEnter or flushIdle then ends the sequence: it snapshots
 * the text and the burst flag, resets, and passes the text to deliverable. The buffer, the last
 * key time and the gap list are shared by every entry point and are cleared after each resolution,
 * so a sequence is resolved at most once. Every decision uses differences between nowMs values, so
 * all calls must take their times from the same clock.
 */
package com.garnevel.core.posui.counter

import com.garnevel.core.model.productScanTextOrNull

/**
 * Reconstruye escaneos de lectores **HID por teclado** (scanner que "escribe" el
 * código con el teclado) a partir de un flujo de eventos de tecla.
 *
 * Máquina de estados con reloj inyectado (nowMs) para ser testeable sin
 * coroutines. El caller:
 *  - llama [onChar] en cada carácter no-Enter;
 *  - llama [onEnter] cuando llega la tecla Enter → devuelve el código si procede;
 *  - llama [flushIdle] periódicamente para resolver ráfagas que no terminan en
 *    Enter; sin esas llamadas, una ráfaga sin Enter queda en el buffer.
 *
 * Un contenido de al menos [minCodeLength] caracteres que [classify] acepta se
 * entrega si llegó en ráfaga (mediana de intervalos entre teclas ≤ [burstGapMs]),
 * si [isKnownCode] lo reconoce, o si [isEditorAcceptingText] indica que ningún
 * campo de texto acepta entrada.
 */
internal class HidScanAssembler(
    /** Ráfaga: mediana de los intervalos entre teclas ≤ esto. */
    private val burstGapMs: Long = 50L,
    /** Separación máxima entre teclas para seguir en la misma ráfaga. */
    private val gapResetMs: Long = 600L,
    /** Tiempo de silencio tras el cual una ráfaga sin Enter se resuelve. */
    val idleFlushMs: Long = 500L,
    /** Longitud mínima para ser candidato a código. */
    private val minCodeLength: Int = 3,
    /** Normaliza el contenido a un código escaneable, o null si no lo es. */
    private val classify: (String) -> String? = ::productScanTextOrNull,
) {
    /**
     * Indica si un campo de texto acepta entrada ahora mismo. Si devuelve false,
     * un código que no llegó en ráfaga se entrega igualmente; null = no se
     * entrega por esta vía.
     */
    var isEditorAcceptingText: (() -> Boolean)? = null

    /**
     * Sonda de catálogo: devuelve true si el código ya es conocido. null = sin
     * catálogo.
     */
    var isKnownCode: ((String) -> Boolean)? = null

    /**
     * Holds the characters of the current sequence. When it is empty, the next onChar starts a new
     * sequence regardless of timing.
     */
    private val buffer = StringBuilder()
    private var lastKeyMs = 0L
    /**
     * Holds one entry per character after the first, so a buffer of n characters has n-1 gaps.
     */
    private val gaps = mutableListOf<Long>()

    /** Mediana de los intervalos registrados (robusta a una tecla rápida aislada). */
    private fun medianGapMs(): Long {
        val sorted = gaps.sorted()
        val m = sorted.size / 2
        // Example: gaps 10, 20 and 300 give 20. Gaps 10, 20, 30 and 300 average the middle pair to
        // 25, so one slow key does not break a burst. The average uses integer division and
        // truncates.
        return if (sorted.size % 2 == 1) sorted[m] else (sorted[m - 1] + sorted[m]) / 2
    }

    /** Ráfaga: mediana de intervalos ≤ [burstGapMs]. */
    private fun isBurst(): Boolean = gaps.isNotEmpty() && medianGapMs() <= burstGapMs

    /** Registra un carácter (llamar solo cuando NO es Enter). */
    fun onChar(ch: Char, nowMs: Long) {
        val delta = nowMs - lastKeyMs
        // A gap longer than gapResetMs discards the earlier characters, and the new character
        // starts a sequence with no gaps.
        if (buffer.isEmpty() || delta > gapResetMs) {
            buffer.setLength(0); gaps.clear()
        } else {
            gaps.add(delta)
        }
        lastKeyMs = nowMs
        buffer.append(ch)
    }

    /**
     * Llamar cuando llega la tecla Enter. Devuelve el código reconstruido y lo
     * consume, o null.
     */
    fun onEnter(nowMs: Long): String? {
        // Measured against the last character's time before reset zeroes it.
        val gapLimitExceeded = nowMs - lastKeyMs > gapResetMs
        val code = buffer.toString()
        // Read before reset empties gaps. A single character has no gaps and is never a burst.
        val wasFast = isBurst()
        // The reset runs even when the result is null, so Enter always ends the sequence.
        reset()
        if (gapLimitExceeded) return null  // Enter tardío: se descarta la ráfaga
        return deliverable(code, wasFast)
    }

    /**
     * Resuelve una ráfaga sin Enter tras [idleFlushMs] de silencio. Devuelve el
     * código o null.
     */
    fun flushIdle(nowMs: Long): String? {
        if (buffer.isEmpty()) return null
        val idle = nowMs - lastKeyMs
        // Example: with the last key at 1000 and idleFlushMs 500, flushIdle(1400) returns null and
        // keeps the buffer, while flushIdle(1500) resolves it.
        if (idle < idleFlushMs) return null
        val code = buffer.toString()
        val wasFast = isBurst()
        reset()
        return deliverable(code, wasFast)
    }

    /**
     * El código normalizado si llegó en ráfaga, si es un código conocido o si
     * ningún campo de texto acepta entrada; null en otro caso.
     */
    private fun deliverable(code: String, wasFast: Boolean): String? {
        // The length check applies to the raw text, before classify normalizes it.
        if (code.length < minCodeLength) return null
        val valid = classify(code) ?: return null  // solo lo que acepta classify es candidato
        if (wasFast) return valid                  // ráfaga: se entrega de inmediato
        // No es ráfaga: se acepta si es un código conocido o si ningún campo de
        // texto acepta entrada ahora mismo.
        return if (isKnownCode?.invoke(valid) == true) {
            // The catalog probe receives the normalized value from classify, not the raw buffer.
            valid
        } else if (isEditorAcceptingText?.invoke() == false) {
            valid
        } else {
            // Reached when the text is neither a burst nor a known code and the editor probe
            // returns true or is unset.
            null
        }
    }

    /**
     * Clears all shared state, so a later onChar always starts a new sequence.
     */
    fun reset() {
        buffer.setLength(0); lastKeyMs = 0L; gaps.clear()
    }
}
