package com.garnevel.core.liteui.photo

/** Output aspect ratio options. */
enum class PhotoAspect(val ratio: Float) {
    /**
     * The ratio is stored as one float; 4:3 is about 1.3333.
     */
    Square(1f),           // 1:1
    FourByThree(4f / 3f), // 4:3
}
