/*
 * Immutable photo transform holding zoom, pan offset, a free rotation angle and whole quarter
 * turns. Each gesture update returns a new copy. Scale is clamped to 0.5..6, the offset is passed
 * through PhotoCropMath.clampOffset with the new scale, and the angle is normalized.
 */
package com.garnevel.core.liteui.photo

data class PhotoTransform(
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    /** Free-angle rotation in degrees, kept within -180..180. */
    val rotationDegrees: Float = 0f,
    /** Number of quick 90° turns. */
    val quarterTurns: Int = 0,
) {
    /**
     * Only the remainder of quarterTurns modulo 4 counts; e.g. 5 quarter turns plus 10 degrees
     * gives 1 × 90 + 10 = 100.
     */
    val totalRotationDegrees: Float
        get() = quarterTurns % 4 * 90f + rotationDegrees

    /**
     * Drops any free angle and advances one quarter turn, wrapping from 3 back to 0.
     */
    fun straighten90(): PhotoTransform = copy(rotationDegrees = 0f, quarterTurns = (quarterTurns + 1) % 4)

    fun applyGesture(
        panX: Float,
        panY: Float,
        zoomChange: Float,
        rotationChange: Float,
        frameWidth: Float,
        frameHeight: Float,
    ): PhotoTransform {
        // Zoom multiplies the current scale; e.g. 4 × 2 = 8 is clamped to 6.
        val nextScale = (scale * zoomChange).coerceIn(0.5f, 6f)
        // The offset is clamped against the new scale, not the old one.
        val (ox, oy) = PhotoCropMath.clampOffset(
            offsetX + panX,
            offsetY + panY,
            frameWidth,
            frameHeight,
            nextScale,
        )
        return copy(
            scale = nextScale,
            offsetX = ox,
            offsetY = oy,
            rotationDegrees = normalizeAngle(rotationDegrees + rotationChange),
        )
    }

    companion object {
        /**
         * Kotlin's % keeps the sign of the dividend, so both ends are folded; e.g. 350 becomes -10
         * and -350 becomes 10.
         */
        fun normalizeAngle(deg: Float): Float {
            var d = deg % 360f
            if (d > 180f) d -= 360f
            if (d < -180f) d += 360f
            return d
        }
    }
}
