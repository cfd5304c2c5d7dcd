/*
 * Lists the kinds of problem that delivery settings code can report, as plain constants with no
 * data attached.
 */
package com.garnevel.core.liteonline.delivery

enum class DeliveryProblem {
    Network,
    Server,
    NotDevice,
    ReadOnly,
    Load,
    MaxKm,
    Fee,
    CustomMissing,
    PickupOrDelivery,
    BelowRiderFloor,
    Free,
    FreeAbove,
    BusyAmount,
    PeakNoWindow,
    WeekendDays,
}
