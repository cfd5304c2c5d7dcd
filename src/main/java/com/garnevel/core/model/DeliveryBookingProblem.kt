/*
 * Names the problems a delivery booking can have, plus None.
 */
package com.garnevel.core.model

enum class DeliveryBookingProblem {
    None,
    ChannelOff,
    NoPhone,
    NoAddress,
    OutsideArea,
    ManualFeeInvalid,
    NoReason,
    NoFeeProduct,
}
