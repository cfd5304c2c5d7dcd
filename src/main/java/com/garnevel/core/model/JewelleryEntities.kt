package com.garnevel.core.model

import java.math.MathContext

/**
 * [MathContext] for money / weight math: {@link MathContext#DECIMAL128},
 * 34 digits of precision and round-half-even.
 */
val JEWELLERY_MATH: MathContext = MathContext.DECIMAL128
