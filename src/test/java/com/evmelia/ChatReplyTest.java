/*
 * Drives the chat notification's Reply and Mark as read actions against a local API stub, and
 * checks what reaches the stub and what stays on screen. Each test starts with the app in the
 * background, the stub's base URL and a user agent stored for ChatReplyReceiver, and a session in
 * PlayerPrefs. Pushes arrive through Hosts.deliver and actions fire through Hosts.reply and
 * Hosts.send. Outcomes are polled with Hosts.await rather than read right after an action fires.
 */
package com.evmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.evmelia.stubs.ApiServerStub;

import java.util.List;
import java.util.Map;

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
        Hosts.background();
        // The stub is given "session-1", and storeSession below writes the same value, so requests
        // in these tests carry the session the stub expects.
        server = new ApiServerStub("session-1");
        ChatReplyReceiver.storeCredentials(context, server.baseUrl(), "EvmeliaGame/27.0.6");
        Hosts.storeSession("session-1", "remember-1");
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

        // Conversation 42 vanishing shows the reply has been handled. Its request is then the
        // first one the stub recorded.
        Hosts.await(() -> Hosts.chatNotification("42") == null);
        ApiServerStub.Request request = server.received.get(0);
        assertEquals("api/v4/chat_messages", request.endpoint);
        // The form carries the text unchanged, ampersand included, along with the channel id from
        // the push.
        assertEquals(Map.of("channel_id", "42", "content", "On my way & soon"), request.form);
        // The cookies are the two PlayerPrefs values stored in setup, under the server's own
        // cookie names.
        assertEquals(Map.of("_evmelia_session", "session-1", "remember_user_token", "remember-1"), request.cookies);
        assertEquals("EvmeliaGame/27.0.6", request.userAgent);
        // Conversation 43 and one other notification remain. After Mark as read on 43 the count
        // reaches zero, so that other one goes with the last conversation.
        assertEquals(2, manager.getActiveNotifications().length);

        // actions[1] is Mark as read. It takes no input, hence the null fill-in.
        Hosts.send(Hosts.chatNotification("43").actions[1].actionIntent, null);
        Hosts.await(() -> manager.getActiveNotifications().length == 0);
        assertEquals("api/v4/chat_messages/mark_seen", server.received.get(1).endpoint);
    }

    @Test
    public void failedRepliesStayMarkedAndRefusedMarkAsReadKeepsTheNotification() throws Exception {
        chatPush("42");
        // A session the stub does not expect makes the following calls fail with 401.
        Hosts.storeSession("expired", "remember-1");
        Hosts.send(Hosts.chatNotification("42").actions[1].actionIntent, null);
        // The refused mark_seen is still recorded. The notification stays, since the reply below
        // still finds it.
        Hosts.await(() -> server.received.size() == 1);
        reply("42", "hi");
        // A failed reply is still added to the conversation, with a warning sign appended to its
        // text.
        Hosts.await(() -> lastMessage("42").equals("hi \u26a0"));
        assertEquals(401, server.received.get(1).status);

        // With the server stopped the reply can't connect, and it is marked the same way as the
        // 401 case.
        server.stop();
        reply("42", "again");
        Hosts.await(() -> lastMessage("42").equals("again \u26a0"));
        // Neither failure removed anything: the conversation and its companion notification are
        // both still up.
        assertEquals(2, manager.getActiveNotifications().length);
    }

    @Test
    public void blankReplyOrMissingChannelSendsNothing() throws Exception {
        chatPush("42");
        // Whitespace-only text sends no request and leaves the conversation up, since Mark as read
        // below still finds it.
        reply("42", "   ");
        // A Mark as read broadcast without a channel extra must also be dropped without a request.
        Intent withoutChannel = new Intent(context, ChatReplyReceiver.class)
                .putExtra(ChatReplyReceiver.EXTRA_ACTION, ChatReplyReceiver.ACTION_MARK_READ);
        context.sendBroadcast(withoutChannel);
        // Idling the main looper delivers that broadcast before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        Hosts.send(Hosts.chatNotification("42").actions[1].actionIntent, null);

        Hosts.await(() -> manager.getActiveNotifications().length == 0);
        // Only the final mark_seen reached the stub, so neither earlier action sent anything.
        assertEquals(1, server.received.size());
        assertEquals("api/v4/chat_messages/mark_seen", server.received.get(0).endpoint);
    }

    /**
     * A data-only push whose info JSON asks for inline reply in the given channel. It has no
     * notification block.
     */
    private void chatPush(String channelId) {
        Hosts.deliver(Map.of("title", "Anna", "body", "Hello", "info",
                "{\"sender_name\":\"Anna\",\"inline_reply\":true,\"channel_id\":\"" + channelId + "\"}"), null, null);
    }

    private void reply(String channelId, String text) throws Exception {
        // actions[0] is the Reply action carrying the remote input.
        Hosts.reply(Hosts.chatNotification(channelId).actions[0], text);
    }

    /**
     * Text of the newest message in the conversation's MessagingStyle. Asserts first that the
     * conversation is still posted.
     */
    private String lastMessage(String channelId) {
        Notification notification = Hosts.chatNotification(channelId);
        assertNotNull(notification);
        List<NotificationCompat.MessagingStyle.Message> messages =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages();
        return messages.get(messages.size() - 1).getText().toString();
    }
}
