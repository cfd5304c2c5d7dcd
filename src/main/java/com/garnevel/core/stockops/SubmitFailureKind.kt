/*
 * Sorts a failed submit into one of two kinds: retryable or permanent.
 */
package com.garnevel.core.stockops

enum class SubmitFailureKind {
    Retryable,
    Permanent,
}
