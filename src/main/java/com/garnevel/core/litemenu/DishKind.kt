/*
 * Lists the eight kinds a dish can be classed as.
 */
package com.garnevel.core.litemenu

enum class DishKind { Drink, Noodles, Rice, Bread, Plate, Bottle, Carton, Packet }
