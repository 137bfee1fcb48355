package com.evmelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the hosts' part for the tests and the example: FCM, Android, Unity and the user. */
final class Hosts {
    private Hosts() {
    }

    /** Tells the system that the app's process is in the background. */
    static void background() {
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /**
     * Replaces the shadowed process list with a single entry for this package, so the app's own
     * importance reads as the given value.
     */
    static void importance(int importance) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Starts a server on 127.0.0.1 that serves a small PNG at /card.png, as the game's image host. */
    static HttpServer imageServer() throws IOException {
        // Port 0 lets the system choose a free port, read back through getAddress(). Paths other
        // than /card.png get HttpServer's default 404.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/card.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A fresh 40 by 20 bitmap is encoded on every request, and its byte count is sent as
            // the content length.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        return server;
    }

    /** Delivers a push as FCM does: data keys, and a notification block when title or body is given. */
    static void deliver(Map<String, String> data, String title, String body) {
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        // The nanosecond clock gives each push its own message id.
        bundle.putString("google.message_id", "0:" + System.nanoTime());
        bundle.putString("from", "123456789");
        if (title != null || body != null) {
            // gcm.n.e marks the bundle as carrying a notification block. Title and body keys go in
            // even when one of them is null.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        // A fresh service instance is created, and onMessageReceived runs on the calling thread.
        Robolectric.buildService(EvmeliaMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
    }

    /** Stores the game's session in Unity's PlayerPrefs, as the signed-in game does. */
    static void storeSession(String session, String rememberMe) {
        Context context = RuntimeEnvironment.getApplication();
        // The file name matches Unity's PlayerPrefs for this package. commit writes synchronously,
        // so the next read sees the values.
        context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                .edit().putString("Session", session).putString("RememberMeToken", rememberMe).commit();
    }

    /** The posted notification of a chat conversation, or null. */
    static Notification chatNotification(String channelId) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            // Chat conversations are posted under the hash code of "chat_" plus the channel id, so
            // the same expression finds them.
            if (posted.getId() == ("chat_" + channelId).hashCode()) {
                return posted.getNotification();
            }
        }
        return null;
    }

    /** Types a reply into a Reply action and sends it, as the notification shade does. */
    static void reply(Notification.Action action, String text) throws PendingIntent.CanceledException {
        Bundle results = new Bundle();
        results.putCharSequence(ChatReplyReceiver.KEY_REPLY_TEXT, text);
        Intent fillIn = new Intent();
        // Only results whose keys match the action's remote inputs are copied, so the Reply
        // input's key must be KEY_REPLY_TEXT.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        send(action.actionIntent, fillIn);
    }

    /** Sends a notification action and lets the main looper deliver the broadcast. */
    static void send(PendingIntent pendingIntent, Intent fillIn) throws PendingIntent.CanceledException {
        // A null fill-in sends the intent as built. Idling the main looper then runs the broadcast
        // receiver.
        pendingIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with an AssertionError after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
