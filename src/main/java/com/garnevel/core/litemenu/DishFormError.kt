package com.garnevel.core.litemenu

/** What stands between the operator and a valid dish, if anything.
 *  `PriceRequired` (empty) and `PriceInvalid` (non-empty, unparseable) are
 *  distinct. */
enum class DishFormError { NameRequired, PriceRequired, PriceInvalid, PriceOutOfRange }
