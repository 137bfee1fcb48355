/*
 * Turns incoming push messages into system notifications when the app's process is not in the
 * foreground. onMessageReceived first hands each message to the base service, then takes the title
 * and body, and showNotification parses the JSON "info" payload to choose between a plain
 * notification and a chat notification. Chat notifications use an id derived from the channel id,
 * so a new push finds the visible notification, extracts its MessagingStyle and appends the new
 * message. The two public static helpers, cancelChatNotification and appendSelfReply, use that
 * same id and group key when ChatReplyReceiver calls them. Image and avatar downloads run
 * synchronously on the calling thread before the notification is posted.
 */
package com.evmelia;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presents push notifications while the app is not in the foreground.
 *
 * <p>Every message is first passed on to {@link ListenerService}. The
 * notification is then built from the message data and its {@code "info"}
 * JSON payload.</p>
 *
 * <ul>
 *   <li>All events: channel, title and body, small icon resolved from
 *       {@code ic_notification}, optional BigPicture {@code "image"}.</li>
 *   <li>Chat ({@code inline_reply} with a non-empty {@code sender_name}):
 *       grouped {@link NotificationCompat.MessagingStyle} notification with
 *       inline Reply and Mark-as-read actions, handled in
 *       {@link ChatReplyReceiver}, a group summary and a shortcut per
 *       conversation.</li>
 *   <li>Mutable categories: adds a Mute action that opens the mute URL in the
 *       app.</li>
 * </ul>
 */
public class EvmeliaMessagingService extends ListenerService {

    /**
     * The default channel is for plain notifications. The chat channel, created with high
     * importance, carries both the conversations and their group summary.
     */
    private static final String CHANNEL_ID = "evmelia_notifications";
    private static final String CHANNEL_NAME = "Evmelia";
    private static final String CHAT_CHANNEL_ID = "evmelia_chat_messages";
    private static final String CHAT_CHANNEL_NAME = "Chat messages";
    private static final String CHAT_GROUP_KEY = "evmelia_chat_group";
    /**
     * Fixed id for the single chat group summary. It is also the request code of the summary's
     * launch PendingIntent.
     */
    private static final int CHAT_GROUP_SUMMARY_ID = -1142227040;
    /**
     * Used for both the connect timeout and the read timeout of each image download.
     */
    private static final int IMAGE_TIMEOUT_MS = 2500;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Let the base listener service handle the message first.
        try {
            // Throwable is caught, not only Exception, so even errors raised inside the base
            // handler cannot stop the notification from being built.
            super.onMessageReceived(remoteMessage);
        } catch (Throwable ignored) {
            // A failure there must not prevent the notification.
        }

        // No notification is shown here while the app is in the foreground.
        if (isAppInForeground()) {
            return;
        }

        // Data values take priority. The title may still be null at the end, and the notification
        // is then built without one.
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String body = data.get("body");
        // Prefer the data values, falling back to the notification block's
        // own text; without a body nothing is shown.
        if (title == null && remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
        }
        if (body == null && remoteMessage.getNotification() != null) {
            body = remoteMessage.getNotification().getBody();
        }
        if (body == null) {
            return;
        }

        showNotification(title, body, data, remoteMessage);
    }

    /** Whether this app's own process currently owns the top visible UI. */
    private boolean isAppInForeground() {
        ActivityManager activityManager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null && activityManager.getRunningAppProcesses() != null) {
            // Only the first process whose name equals the package name is checked. If none
            // matches, or the process list is unavailable, the app is treated as not in the
            // foreground.
            for (ActivityManager.RunningAppProcessInfo process
                    : activityManager.getRunningAppProcesses()) {
                if (process.processName.equals(getPackageName())) {
                    return process.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * Cancels a conversation notification and, once no sibling conversation
     * remains, its group summary as well. Called from
     * {@link ChatReplyReceiver} after a reply or mark-as-read succeeded.
     */
    public static void cancelChatNotification(Context context, String channelId) {
        if (context == null || channelId == null || channelId.isEmpty()) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // The same derivation is used when posting, so the id of channel "42" is always the hash
        // of "chat_42".
        int notificationId = chatNotificationId(channelId);
        notificationManager.cancel(notificationId);
        // Scans the remaining active notifications. Any other notification in the chat group,
        // other than the summary and the one just cancelled, keeps the summary alive.
        for (StatusBarNotification active : notificationManager.getActiveNotifications()) {
            if (active.getId() != CHAT_GROUP_SUMMARY_ID
                    && active.getId() != notificationId
                    && CHAT_GROUP_KEY.equals(active.getNotification().getGroup())) {
                return; // Other conversations are still grouped in the shade.
            }
        }
        notificationManager.cancel(CHAT_GROUP_SUMMARY_ID);
    }

    private static int chatNotificationId(String channelId) {
        // Uses the String hash of the prefixed channel id, so the same channel always maps to the
        // same int across posting, appending and cancelling.
        return ("chat_" + channelId).hashCode();
    }

    private void createChannel(String id, String name, int importance) {
        // Notification channels exist only from Android O onward. On older versions no channel is
        // needed, and the builders' channel id is not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // This runs on every push. If the channel already exists, the call does not create a
            // second one.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(id, name, importance));
        }
    }

    private void showNotification(String title, String body, Map<String, String> data,
                                  RemoteMessage remoteMessage) {
        Context context = getApplicationContext();

        // Extra payload arrives as the JSON "info" string.
        JSONObject info = null;
        String infoJson = data.get("info");
        if (infoJson != null) {
            try {
                info = new JSONObject(infoJson);
            } catch (JSONException ignored) {
                // Malformed payload: degrade to the plain template below.
            }
        }

        // A push is treated as chat only when info parsed, has a non-null, non-empty sender_name
        // and has inline_reply set to true. In every other case, including malformed JSON, the
        // plain path is taken.
        String senderName = info != null ? nonNullString(info, "sender_name") : "";
        String channelId = info != null ? nonNullString(info, "channel_id") : "";
        boolean chat = !senderName.isEmpty()
                && info.optBoolean("inline_reply", false);

        // Chat conversations get one stable id so repeat pushes update one
        // notification; everything else fires fresh.
        int notificationId = (chat && !channelId.isEmpty())
                ? chatNotificationId(channelId)
                : (int) System.currentTimeMillis();
        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent. A repeated chat id updates the extras of the existing one.
        PendingIntent contentIntent =
                buildContentIntent(context, data, remoteMessage, notificationId);

        if (chat) {
            showChatNotification(context, data, info, senderName, channelId, body,
                    contentIntent, notificationId);
            return;
        }

        // Optional local Mute action.
        NotificationCompat.Action muteAction =
                buildMuteAction(context, data, info, notificationId);

        createChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(resolveSmallIcon(context))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (muteAction != null) {
            builder.addAction(muteAction);
        }

        // Optional big-picture image, downloaded synchronously with a short
        // timeout.
        String imageUrl = data.get("image");
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // This blocks the calling thread for the download. If it fails or the data cannot be
            // decoded, the notification is posted as plain text.
            Bitmap bitmap = downloadBitmap(imageUrl);
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
                // Passing a null bigLargeIcon hides the large icon while the picture is expanded,
                // so the image is not shown twice.
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon((Bitmap) null));
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /** Content intent carrying the push data as extras. */
    private PendingIntent buildContentIntent(Context context, Map<String, String> data,
                                             RemoteMessage remoteMessage,
                                             int requestCode) {
        Intent intent = new Intent(context, MessagingUnityPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every data pair is copied as a string extra, so the activity receives the whole push
        // payload, including the raw "info" JSON.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        String messageId = remoteMessage.getMessageId();
        if (messageId != null) {
            intent.putExtra("google.message_id", messageId);
        }
        if (remoteMessage.getFrom() != null) {
            intent.putExtra("from", remoteMessage.getFrom());
        }
        return PendingIntent.getActivity(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Grouped MessagingStyle notification for a chat push: per-conversation
     * shortcut, message appended to the existing notification, group summary,
     * Reply/Mark-as-read (+Mute) actions.
     */
    private void showChatNotification(Context context, Map<String, String> data,
                                      JSONObject info, String senderName, String channelId,
                                      String body, PendingIntent contentIntent,
                                      int notificationId) {
        // The channel is created before any return, so it exists even if the NotificationManager
        // lookup fails.
        createChannel(CHAT_CHANNEL_ID, CHAT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationCompat.Action muteAction =
                buildMuteAction(context, data, info, notificationId);

        // raw_body wins when present. Otherwise the displayed body is used, and sent_at falls back
        // to the current time when absent.
        String messageBody = nonNullString(info, "raw_body");
        if (messageBody.isEmpty()) {
            messageBody = body;
        }
        long timestamp = info.optLong("sent_at", System.currentTimeMillis());
        String conversationTitle = nonNullString(info, "conversation_title");

        Bitmap senderAvatar = downloadBitmap(nonNullString(info, "sender_avatar"));
        // The avatar falls back from the downloaded image, circle-cropped, to an uncropped
        // drawable resource, and to null if that resource is missing too.
        Bitmap circularAvatar = senderAvatar != null
                ? circleCrop(senderAvatar) : defaultAvatarBitmap(context);

        Person.Builder primaryBuilder = new Person.Builder().setName(senderName);
        if (circularAvatar != null) {
            primaryBuilder.setIcon(IconCompat.createWithBitmap(circularAvatar));
        }
        Person primaryPerson = primaryBuilder.build();

        // Shortcut id is stable per conversation.
        String shortcutId = channelId.isEmpty() ? senderName : "chat_" + channelId;
        String shortLabel = conversationTitle.isEmpty() ? senderName : conversationTitle;

        // Group conversations use the conversation avatar for the shortcut
        // and the large icon instead of the sender's.
        if (!conversationTitle.isEmpty()) {
            Bitmap conversationAvatar =
                    downloadBitmap(nonNullString(info, "conversation_avatar"));
            // In a group conversation, a missing conversation avatar leaves both the shortcut and
            // the large icon without an image. The sender's avatar stays only on the Person.
            circularAvatar = conversationAvatar != null ? circleCrop(conversationAvatar) : null;
        }
        publishConversationShortcut(context, shortcutId, shortLabel, primaryPerson,
                circularAvatar != null ? IconCompat.createWithBitmap(circularAvatar) : null,
                nonNullString(info, "url"));

        // Append onto the existing conversation notification so every message
        // stays in the style's message list.
        NotificationCompat.MessagingStyle style = null;
        // This looks for an earlier notification of this conversation and reuses its
        // MessagingStyle, so the title, group flag and message history carry over. A fresh style
        // is built only when none is showing.
        for (StatusBarNotification active : notificationManager.getActiveNotifications()) {
            if (active.getId() == notificationId) {
                style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                        active.getNotification());
                break;
            }
        }
        if (style == null) {
            // "You" is the style's own user. Replies that appendSelfReply adds with a null Person
            // are shown under this name.
            Person self = new Person.Builder().setName("You").build();
            style = new NotificationCompat.MessagingStyle(self);
            if (!conversationTitle.isEmpty()) {
                style.setConversationTitle(conversationTitle);
                style.setGroupConversation(true);
            }
        }
        style.addMessage(messageBody, timestamp, primaryPerson);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
                        .setSmallIcon(resolveSmallIcon(context))
                        .setLargeIcon(circularAvatar)
                        .setStyle(style)
                        .setShortcutId(shortcutId)
                        .addPerson(primaryPerson)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setGroup(CHAT_GROUP_KEY)
                        // Only the conversation notifications alert, never
                        // the summary.
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);
        // Reply uses the notification id as its request code, Mark-as-read uses id + 2 and Mute
        // uses id + 1. Reply and Mark-as-read target the same receiver, and PendingIntents that
        // differ only in extras would otherwise collapse into one. int overflow wraps, and the
        // codes stay distinct.
        builder.addAction(buildReplyAction(context, channelId, notificationId));
        builder.addAction(buildMarkAsReadAction(context, channelId, notificationId));
        if (muteAction != null) {
            builder.addAction(muteAction);
        }
        notificationManager.notify(notificationId, builder.build());

        // Group summary for the chat notifications.
        NotificationCompat.Builder summaryBuilder =
                new NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
                        .setSmallIcon(resolveSmallIcon(context))
                        .setStyle(new NotificationCompat.InboxStyle())
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setGroup(CHAT_GROUP_KEY)
                        .setGroupSummary(true)
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                        .setContentIntent(buildLaunchIntent(context, contentIntent));
        // The summary is reposted with each chat push under the same fixed id, so only one summary
        // ever exists. Its content intent comes from buildLaunchIntent.
        notificationManager.notify(CHAT_GROUP_SUMMARY_ID, summaryBuilder.build());
    }

    private PendingIntent buildLaunchIntent(Context context, PendingIntent fallback) {
        // The package's launcher intent opens the app's entry activity, not a specific
        // conversation. When no launcher activity exists, the summary reuses the conversation's
        // content intent.
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return fallback;
        }
        return PendingIntent.getActivity(
                context, CHAT_GROUP_SUMMARY_ID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationCompat.Action buildReplyAction(Context context, String channelId,
                                                       int notificationId) {
        String title = string(context, "notification_action_reply", "Reply");
        RemoteInput remoteInput = new RemoteInput.Builder(ChatReplyReceiver.KEY_REPLY_TEXT)
                .setLabel(title)
                .build();
        // Mutable so the system can add the typed reply to the intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, notificationId,
                new Intent(context, ChatReplyReceiver.class)
                        .putExtra(ChatReplyReceiver.EXTRA_CHANNEL_ID, channelId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // setShowsUserInterface(false) lets the system handle the action without opening an
        // activity. The result goes to ChatReplyReceiver as a broadcast.
        return new NotificationCompat.Action.Builder(0, title, pendingIntent)
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .build();
    }

    private NotificationCompat.Action buildMarkAsReadAction(Context context,
                                                            String channelId,
                                                            int notificationId) {
        String title = string(context, "notification_action_mark_as_read", "Mark as read");
        // The intent carries no user input, so it is immutable. The offset request code keeps its
        // extras separate from the reply PendingIntent of the same notification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, notificationId + 2,
                new Intent(context, ChatReplyReceiver.class)
                        .putExtra(ChatReplyReceiver.EXTRA_CHANNEL_ID, channelId)
                        .putExtra(ChatReplyReceiver.EXTRA_ACTION,
                                ChatReplyReceiver.ACTION_MARK_READ),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(0, title, pendingIntent)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false)
                .build();
    }

    /**
     * Adds the user's own reply to the visible conversation notification,
     * with setOnlyAlertOnce so it does not alert again. Called from
     * {@link ChatReplyReceiver} after the HTTP request.
     */
    public static void appendSelfReply(Context context, String channelId, String message) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // A reply arriving after the user dismissed the conversation finds no active notification
        // and is dropped silently.
        int notificationId = chatNotificationId(channelId);

        Notification posted = null;
        for (StatusBarNotification active : notificationManager.getActiveNotifications()) {
            if (active.getId() == notificationId) {
                posted = active.getNotification();
                break;
            }
        }
        if (posted == null) {
            return;
        }
        NotificationCompat.MessagingStyle style =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted);
        if (style == null) {
            return;
        }
        // A null Person marks the message as sent by the style's own user.
        style.addMessage(message, System.currentTimeMillis(), (Person) null);

        // Rebuilding from the posted notification keeps its channel, actions, group and shortcut.
        // Only the style is replaced, and setOnlyAlertOnce stops the update from sounding again.
        NotificationCompat.Builder rebuilt =
                new NotificationCompat.Builder(context, posted)
                        .setStyle(style)
                        .setOnlyAlertOnce(true);
        notificationManager.notify(notificationId, rebuilt.build());
    }

    /**
     * Optional Mute action: for mutable and chat-reply categories it opens the
     * notification url with {@code mute=true}, for the settings category it
     * opens {@code mute_action_url}.
     */
    private NotificationCompat.Action buildMuteAction(Context context,
                                                      Map<String, String> data,
                                                      JSONObject info,
                                                      int notificationId) {
        String url = info != null ? nonNullString(info, "url") : "";
        String muteActionUrl = info != null ? nonNullString(info, "mute_action_url") : "";
        String category = data.get("category");
        String muteUrl = null;
        // A url of "/chat/5" becomes "/chat/5?mute=true", and "/chat/5?a=1" becomes
        // "/chat/5?a=1&mute=true". The settings category uses mute_action_url unchanged. Any other
        // category, or an empty url, gives no Mute action.
        if (("EVMELIA_MUTABLE_NOTIFICATION".equals(category)
                || "EVMELIA_CHAT_REPLY".equals(category)) && !url.isEmpty()) {
            muteUrl = url + (url.contains("?") ? "&" : "?") + "mute=true";
        } else if ("EVMELIA_NOTIFICATION_SETTINGS".equals(category) && !muteActionUrl.isEmpty()) {
            muteUrl = muteActionUrl;
        }
        if (muteUrl == null) {
            return null;
        }

        Intent intent = new Intent(context, MessagingUnityPlayerActivity.class);
        intent.setData(Uri.parse(muteUrl));
        // The extra tells the opened activity which notification the action came from. The request
        // code id + 1 keeps this PendingIntent apart from the content intent that uses the plain
        // id.
        intent.putExtra("notification_id", notificationId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notificationId + 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Action(
                0, string(context, "notification_action_mute", "Mute"), pendingIntent);
    }

    /** Localized action label from the string resources, with a fallback. */
    private String string(Context context, String name, String fallback) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource has that name in the app's package. The
        // fallback label is then used.
        return id != 0 ? context.getString(id) : fallback;
    }

    private Bitmap defaultAvatarBitmap(Context context) {
        int id = context.getResources()
                .getIdentifier("notification_default_avatar", "drawable", context.getPackageName());
        // Returns the resource decoded without circle cropping, or null when the drawable is not
        // packaged.
        return id == 0 ? null
                : BitmapFactory.decodeResource(context.getResources(), id);
    }

    /** Notification icon resource, with a launcher-icon fallback. */
    private int resolveSmallIcon(Context context) {
        int icon = context.getResources()
                .getIdentifier("ic_notification", "mipmap", context.getPackageName());
        // The mipmap named ic_notification is looked up by name at runtime. If it is absent, the
        // application icon is used instead.
        return icon != 0 ? icon : context.getApplicationInfo().icon;
    }

    /** Publishes a long-lived dynamic shortcut for a conversation. */
    private void publishConversationShortcut(Context context, String shortcutId,
                                             String shortLabel, Person person,
                                             IconCompat icon, String launchUrl) {
        try {
            // Skip the rewrite if an identical shortcut is already dynamic.
            for (ShortcutInfoCompat existing
                    : ShortcutManagerCompat.getDynamicShortcuts(context)) {
                // Only the id and short label are compared. A changed person, icon or URL with the
                // same label is not republished.
                if (shortcutId.equals(existing.getId())
                        && shortLabel.contentEquals(String.valueOf(existing.getShortLabel()))) {
                    return;
                }
            }
            Intent launch = new Intent(context, MessagingUnityPlayerActivity.class);
            // The shortcut intent gets an explicit action, which dynamic shortcut intents require.
            // It gets data only when the payload has a url.
            launch.setAction(Intent.ACTION_VIEW);
            if (!launchUrl.isEmpty()) {
                launch.setData(Uri.parse(launchUrl));
            }
            ShortcutInfoCompat.Builder builder =
                    new ShortcutInfoCompat.Builder(context, shortcutId)
                            .setShortLabel(shortLabel)
                            .setLongLived(true)
                            .setPerson(person)
                            .setIntent(launch);
            if (icon != null) {
                builder.setIcon(icon);
            }
            // Publishes the shortcut or updates an existing one with this id, and marks it
            // long-lived, which the shortcut id set on the chat notification refers to.
            ShortcutManagerCompat.pushDynamicShortcut(
                    context, builder.build());
        } catch (Exception ignored) {
            // Shortcut failures must not block the notification.
        }
    }

    private String nonNullString(JSONObject object, String name) {
        // isNull is true both for an absent key and for a JSON null. Checking it first keeps a
        // JSON null from coming back as the text "null".
        return !object.isNull(name) ? object.optString(name, "") : "";
    }

    /** Synchronous image fetch with short timeouts; null on any failure. */
    private Bitmap downloadBitmap(String urlString) {
        if (urlString == null || urlString.isEmpty()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // Connect and each read may each wait up to 2.5 s on the calling thread. A chat push
            // may make two such downloads, one for the sender avatar and one for the conversation
            // avatar.
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(IMAGE_TIMEOUT_MS);
            connection.setReadTimeout(IMAGE_TIMEOUT_MS);
            // decodeStream returns null for data that is not an image, which callers treat like a
            // failed download.
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Square-crop + circular mask for messaging-style large icons. */
    private Bitmap circleCrop(Bitmap source) {
        // The output is a square with the smaller side. A 200×100 source gives a 100×100 output,
        // and the source is drawn at offset (-50, 0), so the centre of the image is kept.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps source pixels only where the circle was already drawn, so everything
        // outside the circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, (size - source.getWidth()) / 2f,
                (size - source.getHeight()) / 2f, paint);
        return output;
    }
}
