/*
 * Checks how EvmeliaMessagingService turns FCM pushes into notifications while the app is in the
 * background. It covers a plain push's channel, icon, text and tap target, and where title and
 * body come from. It also covers silence in the foreground, big pictures from an image URL, the
 * Mute action per category, and chat pushes merging into one conversation with a summary and a
 * shortcut. Results are read from the shadowed NotificationManager right after Hosts.deliver
 * returns.
 */
package com.evmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.solrivo.evmelia.R;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void inBackground() {
        Hosts.background();
    }

    @Test
    public void dataPushShowsNotificationThatOpensTheGame() {
        // A data-only push. Every data key, game_id included, rides along on the tap intent.
        Hosts.deliver(Map.of("title", "Your turn", "body", "Anna played a card", "game_id", "5"), null, null);

        Notification notification = onlyNotification();
        assertEquals("evmelia_notifications", notification.getChannelId());
        assertEquals(R.mipmap.ic_notification, notification.getSmallIcon().getResId());
        assertEquals("Your turn", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Anna played a card", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the intent inside the content PendingIntent. It opens
        // MessagingUnityPlayerActivity and carries the push's data and its from value.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessagingUnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("5", opened.getStringExtra("game_id"));
        assertEquals("123456789", opened.getStringExtra("from"));
    }

    @Test
    public void textComesFromDataOrNotificationBlockAndNeedsABody() {
        // The title from data wins over the block's title. With no body in data, the block's body
        // is used.
        Hosts.deliver(Map.of("title", "Data title"), "Block title", "Block body");
        Notification notification = onlyNotification();
        assertEquals("Data title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Block body", notification.extras.getString(Notification.EXTRA_TEXT));

        manager.cancelAll();
        // With no body in either place nothing is posted, even though a title exists.
        Hosts.deliver(Map.of("title", "No body"), "Block title", null);
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void nothingIsShownInTheForeground() {
        // A foreground process suppresses the notification entirely.
        Hosts.importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        Hosts.deliver(Map.of("title", "Hi", "body", "There"), null, null);
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void imageBecomesBigPictureAndABadImageLeavesTheText() throws Exception {
        // Stopped in finally, so a failed assertion does not leave the server running.
        HttpServer server = Hosts.imageServer();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Hosts.deliver(Map.of("title", "New card", "body", "Look", "image", base + "/card.png"), null, null);
            Notification withImage = onlyNotification();
            // A fetched image switches the compat template to BigPictureStyle.
            assertEquals(NotificationCompat.BigPictureStyle.class.getName(),
                    withImage.extras.getString(NotificationCompat.EXTRA_COMPAT_TEMPLATE));

            manager.cancelAll();
            // missing.png answers 404, so the push falls back to plain text with no style
            // template.
            Hosts.deliver(Map.of("title", "New card", "body", "Look", "image", base + "/missing.png"), null, null);
            Notification withoutImage = onlyNotification();
            assertEquals("Look", withoutImage.extras.getString(Notification.EXTRA_TEXT));
            assertNull(withoutImage.extras.getString(NotificationCompat.EXTRA_COMPAT_TEMPLATE));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void muteActionFollowsTheCategory() {
        // MUTABLE adds mute=true as a new query: /games/5 becomes /games/5?mute=true.
        assertEquals("/games/5?mute=true",
                muteUrl("EVMELIA_MUTABLE_NOTIFICATION", "{\"url\":\"/games/5\"}"));
        // An existing query gets &mute=true instead: /games/5?a=1 becomes /games/5?a=1&mute=true.
        assertEquals("/games/5?a=1&mute=true",
                muteUrl("EVMELIA_CHAT_REPLY", "{\"url\":\"/games/5?a=1\"}"));
        // SETTINGS ignores url and uses mute_action_url as given.
        assertEquals("/settings/mute/3",
                muteUrl("EVMELIA_NOTIFICATION_SETTINGS", "{\"url\":\"/games/5\",\"mute_action_url\":\"/settings/mute/3\"}"));
        // An unknown category, or a JSON null url, gives a notification without any actions.
        assertNull(muteUrl("EVMELIA_OTHER", "{\"url\":\"/games/5\"}"));
        assertNull(muteUrl("EVMELIA_MUTABLE_NOTIFICATION", "{\"url\":null}"));
    }

    @Test
    public void chatPushesShareOneConversationWithActionsSummaryAndShortcut() {
        String info = "{\"sender_name\":\"Anna\",\"inline_reply\":true,\"channel_id\":\"42\",\"url\":\"/chat/42\"}";
        // Both pushes share channel_id 42, so the second joins the first's conversation instead of
        // posting a new one.
        Hosts.deliver(Map.of("title", "Anna", "body", "Hello", "info", info), null, null);
        Hosts.deliver(Map.of("title", "Anna", "body", "Are you there?", "info", info), null, null);

        StatusBarNotification[] active = manager.getActiveNotifications();
        // The two active notifications are the conversation and its group summary, told apart by
        // FLAG_GROUP_SUMMARY.
        assertEquals(2, active.length);
        Notification conversation = null;
        Notification summary = null;
        for (StatusBarNotification posted : active) {
            if ((posted.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                summary = posted.getNotification();
            } else {
                conversation = posted.getNotification();
            }
        }
        assertNotNull(summary);
        assertNotNull(conversation);
        assertEquals("evmelia_chat_messages", conversation.getChannelId());
        NotificationCompat.MessagingStyle style =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(conversation);
        // Both messages are kept, oldest first, with the sender taken from sender_name.
        assertEquals(2, style.getMessages().size());
        assertEquals("Are you there?", style.getMessages().get(1).getText().toString());
        assertEquals("Anna", style.getMessages().get(1).getPerson().getName().toString());
        // Reply comes first and carries the remote input, and Mark as read is second. There is no
        // third action.
        assertEquals("Reply", conversation.actions[0].title.toString());
        assertNotNull(conversation.actions[0].getRemoteInputs());
        assertEquals("Mark as read", conversation.actions[1].title.toString());
        assertEquals(2, conversation.actions.length);
        // The conversation is tied to a long-lived dynamic shortcut whose id is chat_ plus the
        // channel id.
        assertEquals("chat_42", conversation.getShortcutId());
        ShortcutInfo shortcut = context.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        assertEquals("chat_42", shortcut.getId());
        assertTrue(shortcut.isLongLived());
    }

    @Test
    public void groupConversationTakesItsTitleAndRoundConversationAvatar() throws Exception {
        HttpServer server = Hosts.imageServer();
        String card = "http://127.0.0.1:" + server.getAddress().getPort() + "/card.png";
        try {
            // This push adds conversation_title and avatars. The server stops before the
            // assertions, since the images are fetched during delivery.
            Hosts.deliver(Map.of("title", "Anna", "body", "Hello", "info", "{\"sender_name\":\"Anna\",\"inline_reply\":true,"
                    + "\"channel_id\":\"7\",\"conversation_title\":\"Table 5\",\"sender_avatar\":\"" + card + "\","
                    + "\"conversation_avatar\":\"" + card + "\"}"), null, null);
        } finally {
            server.stop(0);
        }
        Notification conversation = Hosts.chatNotification("7");
        NotificationCompat.MessagingStyle style =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(conversation);
        assertEquals("Table 5", style.getConversationTitle().toString());
        // A conversation title makes the style a group conversation.
        assertTrue(style.isGroupConversation());
        Drawable avatar = conversation.getLargeIcon().loadDrawable(context);
        // The 40 by 20 card comes back 20 by 20, so the conversation avatar is cut to a square of
        // its shorter side.
        assertEquals(20, avatar.getIntrinsicWidth());
        assertEquals(20, avatar.getIntrinsicHeight());
        // The shortcut's short label is the conversation title as well.
        assertEquals("Table 5",
                context.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getShortLabel().toString());
    }

    private String muteUrl(String category, String info) {
        // Clears earlier notifications so onlyNotification sees this push alone.
        manager.cancelAll();
        Map<String, String> data = new HashMap<>(Map.of("title", "Game", "body", "Move", "info", info));
        data.put("category", category);
        Hosts.deliver(data, null, null);
        Notification notification = onlyNotification();
        // No actions means no Mute, reported as null. Otherwise Mute must be the first action, and
        // its saved intent's data URI is the mute URL.
        if (notification.actions == null) {
            return null;
        }
        assertEquals("Mute", notification.actions[0].title.toString());
        return shadowOf(notification.actions[0].actionIntent).getSavedIntent().getDataString();
    }

    private Notification onlyNotification() {
        // Fails unless exactly one notification is active.
        StatusBarNotification[] active = manager.getActiveNotifications();
        assertEquals(1, active.length);
        return active[0].getNotification();
    }
}
