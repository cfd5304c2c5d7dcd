package com.garnevel.core.litesignup

/** The verified OTP proof, with the verified phone or e-mail and any existing shops. */
data class OtpProof(
    val signUpProof: String,
    val phone: String?,
    val email: String?,
    val existingShops: List<ExistingShop>,
)
