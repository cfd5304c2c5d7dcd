/*
 * Forwards an access token to the view model's api credit call.
 */
package com.garnevel.core.litesignup

internal suspend fun fetchCreditOffer(viewModel: SignUpViewModel, token: String) = viewModel.api.credit(token)
