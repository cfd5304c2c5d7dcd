/*
 * Exposes mapOtpError as a function value bound to this view model.
 */
package com.garnevel.core.litesignup

internal val SignUpViewModel.sendCodeErrorMapper: (Throwable) -> SignUpError
  get() = this::mapOtpError
