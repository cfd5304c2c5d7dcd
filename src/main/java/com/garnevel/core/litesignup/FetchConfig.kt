/*
 * Asks the view model's api for the config of one country.
 */
package com.garnevel.core.litesignup

internal suspend fun fetchConfig(viewModel: SignUpViewModel, country: String) = viewModel.api.config(country)
