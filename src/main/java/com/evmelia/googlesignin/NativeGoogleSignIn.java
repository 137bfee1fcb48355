/*
 * Starts a Google Sign-In through Android Credential Manager on Unity's current activity and
 * reports the outcome to a named Unity GameObject. signIn builds a request with one
 * Sign-in-with-Google option for the given server client ID and passes it to getCredentialAsync.
 * The callback parses a matching credential into an ID token for the success method, and sends
 * other outcomes as text to the error method.
 */
package com.evmelia.googlesignin;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executors;

/**
 * Runs the Credential Manager Google Sign-In flow from Unity.
 *
 * The result comes back to Unity through a UnitySendMessage callback.
 */
public class NativeGoogleSignIn {

    /**
     * Type string a CustomCredential carries when it wraps a Google ID token; onResult needs an
     * exact match before parsing.
     */
    private static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    /**
     * Returns at once; the result arrives later as a UnitySendMessage to gameObjectName's
     * successMethod or errorMethod.
     */
    public static void signIn(
            final String gameObjectName,
            final String successMethod,
            final String errorMethod,
            String serverClientId
    ) {
        final Activity activity = UnityPlayer.currentActivity;

        GetSignInWithGoogleOption signInWithGoogleOption =
                new GetSignInWithGoogleOption.Builder(serverClientId).build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();

        // Each call gets a fresh single-thread executor, so the callback runs on that background
        // thread, not the caller's.
        CredentialManager.create(activity).getCredentialAsync(
                activity,
                request,
                new CancellationSignal(),
                Executors.newSingleThreadExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        Credential credential = result.getCredential();
                        // Both the class and the type string must match; otherwise the data is not
                        // parsed and errorMethod gets a fixed message.
                        if (credential instanceof CustomCredential
                                && TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                            GoogleIdTokenCredential googleCredential =
                                    GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
                            UnityPlayer.UnitySendMessage(
                                    gameObjectName, successMethod, googleCredential.getIdToken());
                        } else {
                            UnityPlayer.UnitySendMessage(
                                    gameObjectName, errorMethod, "Unexpected credential type");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // Exception messages may be null, so a fixed fallback keeps the text sent
                        // to Unity non-null.
                        String message = e.getMessage();
                        UnityPlayer.UnitySendMessage(
                                gameObjectName, errorMethod, message != null ? message : "Sign-in failed");
                    }
                }
        );
    }
}
