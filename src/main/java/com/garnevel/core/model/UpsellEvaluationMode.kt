/*
 * Two upsell evaluation modes; unlike the CsEnum types, these carry no cs code.
 */
package com.garnevel.core.model

enum class UpsellEvaluationMode {
    AutoDebounce,
    OnDemand
}
