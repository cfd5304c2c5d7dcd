/*
 * Names the two kinds of delivery surcharge, peak and weekend.
 */
package com.garnevel.core.model

enum class DeliverySurchargeKind {
    Peak,
    Weekend;

}
