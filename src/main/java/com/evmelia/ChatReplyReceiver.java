/*
 * Handles the Reply and Mark-as-read buttons of chat notifications in the background. onReceive
 * chooses one of two paths from the intent extras, and each path hands its work to runAsync. Both
 * paths send a form POST through postForm, which reads its base URL and user agent from this
 * receiver's own preferences and its session cookies from a second preferences group. When the
 * request succeeds, the receiver calls back into EvmeliaMessagingService to update or cancel the
 * conversation notification, which it finds by the same channel-id-derived notification id the
 * service used when posting it.
 */
package com.evmelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Handles the Reply and Mark-as-read actions of chat notifications without
 * launching the app.
 *
 * <p>The HTTP call reads the session cookies from Unity's {@code PlayerPrefs}
 * (the {@code <pkg>.v2.playerprefs} SharedPreferences group), so it works when
 * the game process is not running. The work runs on a plain background thread
 * via goAsync. The reply text is then appended to the conversation
 * notification, marked with a warning sign when sending failed.
 */
public class ChatReplyReceiver extends BroadcastReceiver {

    /**
     * Private preferences group that storeCredentials writes and postForm reads.
     */
    private static final String PREFS = "evmelia_chat_reply";
    /**
     * These extra keys must match the ones EvmeliaMessagingService puts on its PendingIntents. An
     * intent whose EXTRA_ACTION equals ACTION_MARK_READ takes the mark-seen path, and any other
     * intent is treated as a reply.
     */
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String KEY_REPLY_TEXT = "reply_text";
    public static final String ACTION_MARK_READ = "mark_read";
    public static final String EXTRA_ACTION = "chat_action";

    /**
     * With these limits, a connect may wait up to 3 s and each read up to 5 s, all while the
     * broadcast is held open by goAsync.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 5000;
    /**
     * Delay between showing the sent reply in the notification and cancelling that notification.
     */
    private static final int REMOTE_INPUT_SETTLE_MS = 400;

    /** Stores the API base URL and user agent used for the reply requests. */
    public static void storeCredentials(Context context, String baseUrl, String userAgent) {
        // apply() writes the values asynchronously. Until a non-empty base URL has been stored
        // here, every postForm call returns false.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("base_url", baseUrl)
                .putString("user_agent", userAgent)
                .apply();
    }

    private static SharedPreferences unityPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs",
                Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A missing or empty channel id ends the broadcast at once, because both the request body
        // and the notification id are built from it.
        final String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
        if (channelId == null || channelId.isEmpty()) {
            return;
        }
        // The mark-read path returns before reading any RemoteInput results, so this intent never
        // needs to carry reply text.
        if (ACTION_MARK_READ.equals(intent.getStringExtra(EXTRA_ACTION))) {
            runAsync(() -> {
                if (postForm(context, "api/v4/chat_messages/mark_seen",
                        "channel_id=" + urlEncode(channelId))) {
                    EvmeliaMessagingService.cancelChatNotification(context, channelId);
                }
            });
            return;
        }

        // A reply intent that carries no RemoteInput bundle, or only whitespace, is dropped
        // without sending a request.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results == null) {
            return;
        }
        CharSequence replyText = results.getCharSequence(KEY_REPLY_TEXT);
        if (replyText == null || replyText.toString().trim().isEmpty()) {
            return;
        }
        final String text = replyText.toString().trim();

        runAsync(() -> {
            boolean sent = postForm(context, "api/v4/chat_messages",
                    "channel_id=" + urlEncode(channelId) + "&content=" + urlEncode(text));
            // The reply is appended whether or not sending worked. On failure the text gets a
            // trailing warning sign, for example "ok" becomes "ok ⚠", and the notification stays
            // visible so the user can see it.
            EvmeliaMessagingService.appendSelfReply(context, channelId,
                    sent ? text : text + " \u26a0");
            if (sent) {
                // Give the updated notification a moment before removing it.
                SystemClock.sleep(REMOTE_INPUT_SETTLE_MS);
                EvmeliaMessagingService.cancelChatNotification(context, channelId);
            }
        });
    }

    /**
     * goAsync must be called here on the receiver's thread, while onReceive is still running.
     * finish() sits in a finally block so the broadcast is released even if the task throws.
     */
    private void runAsync(final Runnable task) {
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                task.run();
            } finally {
                pendingResult.finish();
            }
        }).start();
    }

    /**
     * Returns true only when the server answers 200. A missing base URL or session, any exception
     * (timeouts included), and any other status all return false.
     */
    private boolean postForm(Context context, String endpoint, String formBody) {
        SharedPreferences credentials =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String baseUrl = credentials.getString("base_url", "");
        String userAgent = credentials.getString("user_agent", "");

        SharedPreferences session = unityPrefs(context);
        String sessionCookie = session.getString("Session", "");
        String rememberMe = session.getString("RememberMeToken", "");
        // The remember-me token is not checked here. When it is absent it is sent with an empty
        // value.
        if (baseUrl.isEmpty() || sessionCookie.isEmpty()) {
            return false; // no stored base URL or session
        }

        HttpURLConnection connection = null;
        try {
            // The endpoint is appended with no separator, so the stored base URL must end with
            // "/". For example, a base ending in "/" plus "api/v4/chat_messages" gives a
            // well-formed path.
            URL url = new URL(baseUrl + endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx answer falls through to the status check and
            // counts as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("Cookie",
                    "_evmelia_session=" + sessionCookie + "; remember_user_token=" + rememberMe);
            connection.setDoOutput(true);

            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(formBody.getBytes("UTF-8"));
            outputStream.close();

            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception exception) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Form-encodes the value as UTF-8, so "hi there" becomes "hi+there". If encoding throws, the
     * raw value is returned as it is.
     */
    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception exception) {
            return value;
        }
    }
}
