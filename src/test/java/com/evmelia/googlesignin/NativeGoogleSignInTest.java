/*
 * Checks what NativeGoogleSignIn.signIn tells the game through UnityPlayer.UnitySendMessage. With
 * an account set on the credential shadow, the success method gets a JWT whose payload holds the
 * client id as aud and the account as email. With no account, the error method gets a non-empty
 * text, and each test expects exactly one message.
 */
package com.evmelia.googlesignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evmelia.stubs.ShadowCredentialManager;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeGoogleSignInTest {

    @Before
    public void gameIsRunning() {
        // The message list is static and outlives each test, so it is cleared here; otherwise
        // messages from earlier tests would break the one-message check.
        UnityPlayer.messages.clear();
        Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup();
    }

    @Test
    public void idTokenForTheClientIdGoesToSuccessMethod() throws Exception {
        ShadowCredentialManager.setAccount("player@example.com");
        NativeGoogleSignIn.signIn("SignIn", "OnToken", "OnError", "web-client-7");

        String[] message = onlyMessage();
        assertEquals("SignIn", message[0]);
        assertEquals("OnToken", message[1]);
        // Splitting the token on dots gives header, payload and signature; element 1, the payload,
        // is base64url-decoded into JSON.
        JSONObject claims = new JSONObject(new String(
                Base64.getUrlDecoder().decode(message[2].split("\\.")[1]), StandardCharsets.UTF_8));
        assertEquals("web-client-7", claims.getString("aud"));
        assertEquals("player@example.com", claims.getString("email"));
    }

    @Test
    public void withoutAnAccountErrorMethodGetsAMessage() throws Exception {
        ShadowCredentialManager.setAccount(null);
        NativeGoogleSignIn.signIn("SignIn", "OnToken", "OnError", "web-client-7");

        String[] message = onlyMessage();
        assertEquals("OnError", message[1]);
        assertFalse(message[2].isEmpty());
    }

    private static String[] onlyMessage() throws InterruptedException {
        // Waits in 20 ms steps, for up to 10 seconds, for a first message. It then waits 200 ms
        // more so that a second message has time to arrive and fail the size check.
        long end = System.currentTimeMillis() + 10_000;
        while (UnityPlayer.messages.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(1, UnityPlayer.messages.size());
        return UnityPlayer.messages.get(0);
    }
}
