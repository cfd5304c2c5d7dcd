/*
 * Lists vehicle categories, each tied through CsEnum to a fixed cs integer.
 */
package com.garnevel.core.model

/** Vehicle category. */
enum class VehicleKind(override val cs: Int) : CsEnum {
    Car(0),
    Motorcycle(1),
    Pickup(2),
    Truck(3),
    Van(4),
}
