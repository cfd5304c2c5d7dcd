/*
 * Three review states, each mapped to its own fixed cs integer.
 */
package com.garnevel.core.model

enum class StallReviewStatus(override val cs: Int) : CsEnum {
    None(0), NeedsReview(1), Reviewed(2)
}
