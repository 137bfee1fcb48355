package com.evmelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;


import com.google.firebase.messaging.RemoteMessage;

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
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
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
