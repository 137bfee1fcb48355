/*
 * Stand-in for the Google sign-in service behind the system's Credential Manager (the credential
 * service with the device's Google account), as a Robolectric shadow of
 * android.credentials.CredentialManager, listed under shadows= in robolectric.properties.
 * A Sign in with Google request is answered for the account that the host set, with a Google ID
 * token credential whose token is an unsigned JWT naming the request's server client id (aud) and
 * the account (email). With no account set it answers the framework's no-credential error.
 */
package com.evmelia.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {

    private static String account;

    /** The Google account (an email) signed in on the device, or null for none. */
    public static void setAccount(String email) {
        account = email;
    }

    @Resetter
    public static void reset() {
        account = null;
    }

    /**
     * Answers at once through the executor and ignores the context and the cancellation signal.
     * The real CredentialManager lets the user pick a credential in a system UI, and the call can
     * be cancelled.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
                                 CancellationSignal cancellationSignal, Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (account != null
                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) {
                String serverClientId = GetSignInWithGoogleOption
                        .createFrom(option.getCredentialRetrievalData()).getServerClientId();
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                        .setId(account)
                        .setIdToken(idToken(serverClientId, account))
                        .build();
                GetCredentialResponse response = new GetCredentialResponse(
                        new Credential(credential.getType(), credential.getData()));
                executor.execute(() -> callback.onResult(response));
                return;
            }
        }
        executor.execute(() -> callback.onError(new GetCredentialException(
                GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device")));
    }

    private static String idToken(String audience, String email) {
        try {
            String payload = new JSONObject().put("aud", audience).put("email", email).toString();
            // The token has alg none and an empty signature. Real Google ID tokens are signed and
            // also carry claims such as iss, sub and exp.
            return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
