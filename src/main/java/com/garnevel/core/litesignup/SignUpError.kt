package com.garnevel.core.litesignup

/**
 * A sign-up problem. [kind] names which one it is; [detail] carries an optional extra detail and is null otherwise.
 */
data class SignUpError(val kind: SignUpErrorKind, val detail: String? = null)
