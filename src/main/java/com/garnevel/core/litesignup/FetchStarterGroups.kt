/*
 * Fetches starter groups from the view model's api with a token.
 */
package com.garnevel.core.litesignup

internal suspend fun fetchStarterGroups(viewModel: SignUpViewModel, token: String) = viewModel.api.starter(token)
