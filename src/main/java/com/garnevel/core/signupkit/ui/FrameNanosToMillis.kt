package com.garnevel.core.signupkit.ui

/** Frame nanos → millisecond clock. */
class FrameNanosToMillis : (Long) -> Long {
    /**
     * Integer division truncates, so 1_999_999 ns gives 1 ms.
     */
    override fun invoke(nanos: Long) = nanos / 1_000_000L
}
