package com.evmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.evmelia.stubs.ApiServerStub;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatReplyTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private ApiServerStub server;

    @Before
    public void signedInGame() throws Exception {
        Fcm.background();
        server = new ApiServerStub("session-1");
        ChatReplyReceiver.storeCredentials(context, server.baseUrl(), "EvmeliaGame/27.0.6");
        session("session-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void replyIsPostedAndCancelsOnlyItsConversationUntilTheLast() throws Exception {
        chatPush("42");
        chatPush("43");
        reply("42", "On my way & soon");

        await(() -> notification("42") == null);
        ApiServerStub.Request request = server.received.get(0);
        assertEquals("api/v4/chat_messages", request.endpoint);
        assertEquals(Map.of("channel_id", "42", "content", "On my way & soon"), request.form);
        assertEquals(Map.of("_evmelia_session", "session-1", "remember_user_token", "remember-1"), request.cookies);
        assertEquals("EvmeliaGame/27.0.6", request.userAgent);
        assertEquals(2, manager.getActiveNotifications().length);

        send(notification("43").actions[1].actionIntent, null);
        await(() -> manager.getActiveNotifications().length == 0);
        assertEquals("api/v4/chat_messages/mark_seen", server.received.get(1).endpoint);
    }

    @Test
    public void failedRepliesStayMarkedAndRefusedMarkAsReadKeepsTheNotification() throws Exception {
        chatPush("42");
        session("expired");
        send(notification("42").actions[1].actionIntent, null);
        await(() -> server.received.size() == 1);
        reply("42", "hi");
        await(() -> lastMessage("42").equals("hi \u26a0"));
        assertEquals(401, server.received.get(1).status);

        server.stop();
        reply("42", "again");
        await(() -> lastMessage("42").equals("again \u26a0"));
        assertEquals(2, manager.getActiveNotifications().length);
    }

    @Test
    public void blankReplyOrMissingChannelSendsNothing() throws Exception {
        chatPush("42");
        reply("42", "   ");
        Intent withoutChannel = new Intent(context, ChatReplyReceiver.class)
                .putExtra(ChatReplyReceiver.EXTRA_ACTION, ChatReplyReceiver.ACTION_MARK_READ);
        context.sendBroadcast(withoutChannel);
        shadowOf(Looper.getMainLooper()).idle();
        send(notification("42").actions[1].actionIntent, null);

        await(() -> manager.getActiveNotifications().length == 0);
        assertEquals(1, server.received.size());
        assertEquals("api/v4/chat_messages/mark_seen", server.received.get(0).endpoint);
    }

    private void session(String cookie) {
        context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                .edit().putString("Session", cookie).putString("RememberMeToken", "remember-1").commit();
    }

    private void chatPush(String channelId) {
        Fcm.deliver(Map.of("title", "Anna", "body", "Hello", "info",
                "{\"sender_name\":\"Anna\",\"inline_reply\":true,\"channel_id\":\"" + channelId + "\"}"), null, null);
    }

    private void reply(String channelId, String text) throws Exception {
        Notification.Action action = notification(channelId).actions[0];
        Bundle results = new Bundle();
        results.putCharSequence(ChatReplyReceiver.KEY_REPLY_TEXT, text);
        Intent fillIn = new Intent();
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        send(action.actionIntent, fillIn);
    }

    private void send(PendingIntent pendingIntent, Intent fillIn) throws Exception {
        pendingIntent.send(context, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(String channelId) {
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (posted.getId() == ("chat_" + channelId).hashCode()) {
                return posted.getNotification();
            }
        }
        return null;
    }

    private String lastMessage(String channelId) {
        Notification notification = notification(channelId);
        assertNotNull(notification);
        List<NotificationCompat.MessagingStyle.Message> messages =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages();
        return messages.get(messages.size() - 1).getText().toString();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
