/*
 * Enumerates the quick receive sheet states, from None to PayChoice.
 */
package com.garnevel.quickreceive.ui

enum class QuickReceiveSheet { None, Quantity, NewProduct, ProductSearch, DeliveryDetail, Match, PayChoice }
