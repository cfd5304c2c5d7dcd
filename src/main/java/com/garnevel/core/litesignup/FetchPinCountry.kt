/*
 * Passes a proof string and coordinates to the api country lookup.
 */
package com.garnevel.core.litesignup

internal suspend fun fetchPinCountry(viewModel: SignUpViewModel, proof: String, latitude: Double, longitude: Double) =
    viewModel.api.country(proof, latitude, longitude)
