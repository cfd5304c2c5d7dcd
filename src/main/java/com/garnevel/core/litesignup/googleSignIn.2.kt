package com.garnevel.core.litesignup

internal suspend fun googleSignIn(context: android.content.Context, vm: SignUpViewModel) {
    // NoAccount and Failed share one path; Cancelled leaves the view model untouched.
    when (val r = GoogleSignIn.request(context)) {
        is GoogleResult.Token -> vm.signInWithGoogle(r.idToken)
        GoogleResult.NoAccount, is GoogleResult.Failed -> vm.onGoogleNoAccount()
        GoogleResult.Cancelled -> Unit
    }
}
