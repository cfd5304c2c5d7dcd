/*
 * Turns an elapsed-millisecond clock into animation values for transforms and alpha. Most methods
 * share one pattern: progress maps the clock, shifted by an optional delay, to a repeating 0..1
 * phase. That phase is then shaped by the cosine ease, a linear ramp or a piecewise curve. pop is
 * the only one-shot curve. A negative clock sets still, and every method then returns a fixed rest
 * value instead of moving.
 */
package com.garnevel.core.litesignup.ui

import kotlin.math.PI
import kotlin.math.cos

/**
 * Pure-function motion helpers driven by elapsed milliseconds; no composable
 * state, so they can be called anywhere.
 */
class Motion(private val ms: Long) {
    /** ms < 0: everything rests, nothing moves. */
    val still: Boolean get() = ms < 0
    /**
     * The delay is subtracted and clamped to zero, so the phase holds at 0 until the delay passes;
     * for example ms=5000, delay=800, period=3200 gives 4200 % 3200 = 1000, so 0.3125.
     */
    private fun progress(period: Int, delay: Int = 0): Float =
        if (still) 0f else ((ms - delay).coerceAtLeast(0L) % period).toFloat() / period

    /** 0..1 with a cosine ease in/out. */
    private fun ease(t: Float): Float = 0.5f - cos(t * 2 * PI).toFloat() * 0.5f

    /**
     * Ranges from 0 to -amp, peaking at mid-cycle (1600ms into each 3200ms period).
     */
    fun bob(delay: Int = 0, amp: Float = 6f): Float = if (still) 0f else -amp * ease(progress(3200, delay))
    fun bob2Y(delay: Int = 0) = if (still) 0f else -3f + 7f * ease(progress(3800, delay))
    fun bob2R(delay: Int = 0) = if (still) 0f else -4f + 8f * ease(progress(3800, delay))
    fun pulse(delay: Int = 0) = if (still) 1f else 1f + 0.08f * ease(progress(2000, delay))
    fun count() = if (still) 1f else 1f + 0.18f * ease(progress(1600))
    /**
     * Scale grows linearly from 0.6 to 2.2 while ringAlpha fades from 0.7 to 0 over the same
     * 2000ms period, so calls with the same delay stay in step.
     */
    fun ringScale(delay: Int = 0) = if (still) 1f else 0.6f + 1.6f * progress(2000, delay)
    fun ringAlpha(delay: Int = 0) = if (still) 1f else 0.7f * (1f - progress(2000, delay))

    /** One-shot pop-in: grows to 1.15 then settles to 1 in the first 600ms. */
    fun pop(delay: Int = 0): Float {
        if (still) return 1f
        val t = ms - delay
        if (t <= 0) return 0f
        // At t=480, k=0.8, which gives 1.15 - 0.15 * 0.5 = 1.075; the peak of 1.15 is reached at
        // 360ms.
        val k = t / 600f
        return when {
            k < 0.6f -> 1.15f * (k / 0.6f)
            k < 1f -> 1.15f - 0.15f * ((k - 0.6f) / 0.4f)
            else -> 1f
        }
    }

    /** Slide-in offset on a repeating 5s cycle. */
    fun slideX(delay: Int = 0): Float {
        if (still) return 0f
        // Shares its 5000ms cycle with slideA: held at offset 30 with alpha 0 for 400ms, slides in
        // and fades in by 900ms, then fades out from 4250ms.
        val k = progress(5000, delay)
        return when {
            k < 0.08f -> 30f
            k < 0.18f -> 30f * (1f - (k - 0.08f) / 0.10f)
            else -> 0f
        }
    }

    fun slideA(delay: Int = 0): Float {
        if (still) return 1f
        val k = progress(5000, delay)
        return when {
            k < 0.08f -> 0f
            k < 0.18f -> (k - 0.08f) / 0.10f
            k < 0.85f -> 1f
            else -> 1f - (k - 0.85f) / 0.15f
        }
    }

    fun scan(dist: Float) = if (still) 0f else dist * ease(progress(2400))
    fun spin() = if (still) 0f else 360f * progress(12000)

    fun wave(): Float {
        if (still) return 0f
        // Rises over 260ms, holds the peak until 780ms, falls to 0 by 1560ms, then rests.
        val t = progress(2600)
        val peak = 18f
        return when {
            t < 0.1f -> peak * (t / 0.1f)
            t < 0.3f -> peak
            t < 0.6f -> peak * (1f - (t - 0.3f) / 0.3f)
            else -> 0f
        }
    }

    fun dropY(): Float {
        if (still) return 0f
        val t = progress(2800)
        return when {
            // Overshoots from -60 to 4 by 1540ms, then settles back to 0 at the cycle's end.
            t < 0.55f -> -60f + 64f * (t / 0.55f)
            else -> 4f - 4f * ((t - 0.55f) / 0.45f)
        }
    }

    /**
     * Alpha reaches 1 at 30% of the cycle, which is 840ms.
     */
    fun dropA(): Float = if (still) 1f else (progress(2800) / 0.3f).coerceAtMost(1f)
    fun drive() = if (still) 160f else -140f + 660f * progress(6000)

    fun fallY(delay: Int) = if (still) -100f else -40f + 300f * progress(3600, delay)
    fun fallR(delay: Int) = if (still) 0f else 320f * progress(3600, delay)
    fun fallA(delay: Int): Float {
        if (still) return 0f
        val t = progress(3600, delay)
        // Fades in over the first 360ms, then fades linearly to 0 at the cycle's end.
        return if (t < 0.1f) t / 0.1f else 1f - (t - 0.1f) / 0.9f
    }

    fun flow(period: Int = 1000) = if (still) 0f else -24f * progress(period)
    fun road() = if (still) 0f else -40f * progress(800)
    fun blink(): Float {
        if (still) return 1f
        val t = progress(1100)
        // A square wave: 550ms on, then 550ms off.
        return if (t < 0.5f) 1f else 0f
    }

    fun steamY() = if (still) 0f else 4f - 10f * progress(2200)
    fun steamA(): Float {
        if (still) return 0.9f
        val t = progress(2200)
        return if (t < 0.4f) 0.9f * (t / 0.4f) else 0.9f * (1f - (t - 0.4f) / 0.6f)
    }

    fun fill(delay: Int): Float {
        if (still) return 1f
        // Stays at 0 for 400ms, ramps to 1 by 800ms, then holds for the rest of the 4000ms cycle.
        val t = progress(4000, delay)
        return when {
            t < 0.1f -> 0f
            t < 0.2f -> (t - 0.1f) / 0.1f
            else -> 1f
        }
    }
}
