/*
 * Immutable holder of four strings: account number, store ID, device ID and sign-up token.
 */
package com.garnevel.core.litesignup

data class CreatedShop(
    val accountNo: String,
    val storeId: String,
    val posDeviceId: String,
    val signUpToken: String,
)
