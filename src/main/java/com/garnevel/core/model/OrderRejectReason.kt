/*
 * Lists the reasons an order request can be rejected.
 */
package com.garnevel.core.model

enum class OrderRejectReason { SoldOut, TooBusy, OutsideArea, Other, IngredientFinished, ClosingEarly, SuspectedFraud }
