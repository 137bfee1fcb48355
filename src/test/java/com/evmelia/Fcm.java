package com.evmelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;


import com.google.firebase.messaging.RemoteMessage;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays FCM and Android's part for the messaging service. */
final class Fcm {
    private Fcm() {
    }

    /** Tells the system that the app's process is in the background. */
    static void background() {
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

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
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/card.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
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
        bundle.putString("google.message_id", "0:" + System.nanoTime());
        bundle.putString("from", "123456789");
        if (title != null || body != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        Robolectric.buildService(EvmeliaMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
    }
}
