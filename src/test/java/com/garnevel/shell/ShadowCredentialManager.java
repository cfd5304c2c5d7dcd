package com.garnevel.shell;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import stubs.signin.GoogleSignInStandIn;

/**
 * Stands for the platform's Credential Manager sign-in service (Google sign-in through androidx.credentials).
 * Robolectric's credential service never answers, so a sign-in would wait for ever; here the sign-in stand-in
 * (stubs/signin/GoogleSignInStandIn) answers: a Google ID token credential for its one account, or, for a request
 * of another kind, no credential, as a device without one answers.
 * Use with {@code @Config(shadows = ShadowCredentialManager.class)}.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    @Implementation
    protected void getCredential(
            Context context,
            GetCredentialRequest request,
            CancellationSignal cancellationSignal,
            Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        GetCredentialResponse response = GoogleSignInStandIn.INSTANCE.answer(request);
        executor.execute(() -> {
            if (response != null) callback.onResult(response);
            else callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential on this device"));
        });
    }
}
