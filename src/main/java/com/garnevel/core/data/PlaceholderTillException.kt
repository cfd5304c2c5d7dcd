package com.garnevel.core.data

import com.garnevel.core.model.SalesTill

/**
 * Thrown when a sale would be charged against the session placeholder till instead of a till a
 * cashier actually opened.
 */
class PlaceholderTillException(till: SalesTill) :
  IllegalStateException(
    "Refusing to charge a sale against till ${till.salesTillId} " +
      "(No '${till.no}'): it is the session placeholder, not a till any cashier opened. " +
      "Sign in again to open or resume a real till.",
  )
