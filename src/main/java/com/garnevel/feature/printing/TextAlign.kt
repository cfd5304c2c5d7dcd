package com.garnevel.feature.printing

/** Horizontal alignment of a draw operation. */
enum class TextAlign { Left, Center, Right }
