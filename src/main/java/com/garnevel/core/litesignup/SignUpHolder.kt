package com.garnevel.core.litesignup

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

/**
 * A [ViewModel] holding the sign-up graph: the preferences-backed store and the sign-up view model,
 * whose coroutines run on [viewModelScope].
 */
class SignUpHolder(
    context: Context,
    kind: LiteKind?,
    serverUrl: String,
    language: String,
    country: String,
    defaultCategory: String,
) : ViewModel() {
    val store = PrefsSignUpStore(context)
    /**
     * The API receives store::deviceId as a function, so the store must exist first. The id is
     * read from the store whenever the API calls it.
     */
    val vm = SignUpViewModel(
        scope = viewModelScope,
        api = HttpLiteSignUpApi(serverUrl, store::deviceId),
        store = store,
        kind = kind,
        language = language,
        country = country,
        defaultCategory = defaultCategory,
    )
}
