package com.garnevel.core.model

/** How strictly a supplier's till-closing screen insists on a screenshot of the balance. */
enum class PassThroughPhotoRequirement {
    /** Not needed. */
    NotNeeded,

    /** Useful but not enforced. */
    Optional,

    /** A photo must be attached before the shift can close. */
    Required,
}
