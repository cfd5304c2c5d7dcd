/*
 * Enumerates two ownership modes, Purchased and Consignment, without a wire string.
 */
package com.garnevel.core.stockops

enum class OwnershipMode { Purchased, Consignment }
