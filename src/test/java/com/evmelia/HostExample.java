/*
 * Runs a whole session in one test and prints each step. The game activity starts, and two pushes
 * arrive while it is in the background. The chat push's Reply and Mark as read reach a local API
 * stub. A Google sign-in runs against a shadowed credential manager, and contacts are read from a
 * stub provider through AddressBook. Hosts supplies push delivery, the image server, the
 * PlayerPrefs session and polling. Each asynchronous step ends with Hosts.await before its results
 * are printed.
 */
package com.evmelia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.evmelia.googlesignin.NativeGoogleSignIn;
import com.evmelia.stubs.ApiServerStub;
import com.evmelia.stubs.ContactsProviderStub;
import com.evmelia.stubs.ShadowCredentialManager;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.priterex.essentialkit.addressbook.AddressBook;
import com.priterex.essentialkit.addressbook.AddressBookContact;
import com.priterex.essentialkit.addressbook.AddressBookTest;
import com.priterex.essentialkit.addressbook.IAddressBookHandler;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Android's, FCM's, Unity's and the game server's part through the plug-ins and
 * prints what comes back. Run it with {@code mvn -q test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // setup() runs the activity through create, start and resume, so it is live before any
        // push arrives.
        Activity game = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        System.out.println("1. Game started: " + game.getClass().getSimpleName() + " is UnityPlayer.currentActivity");
        // Pushes are shown only while the app is in the background, so the process is marked that
        // way before delivery.
        Hosts.background();
        NotificationManager manager = game.getSystemService(NotificationManager.class);

        ApiServerStub api = new ApiServerStub("session-abc");
        HttpServer images = Hosts.imageServer();
        // Credentials and session are stored before the chat actions fire, because the receiver's
        // requests carry them.
        ChatReplyReceiver.storeCredentials(game, api.baseUrl(), "EvmeliaGame/27.0.6 (Android)");
        Hosts.storeSession("session-abc", "remember-xyz");
        System.out.println("2. Game in background; credentials stored for " + api.baseUrl());

        // The image URL uses the loopback server's port, which was chosen free when the server
        // started.
        Hosts.deliver(Map.of("title", "New card", "body", "Anna sent you a card", "image",
                "http://127.0.0.1:" + images.getAddress().getPort() + "/card.png"), null, null);
        Hosts.deliver(Map.of("title", "Anna", "body", "Your turn!", "info",
                "{\"sender_name\":\"Anna\",\"inline_reply\":true,\"channel_id\":\"42\",\"url\":\"/chat/42\"}",
                "category", "EVMELIA_CHAT_REPLY"), null, null);
        System.out.println("3. Pushes delivered; notifications posted:");
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("   [" + notification.getChannelId() + "] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " style=" + notification.extras.getString(NotificationCompat.EXTRA_COMPAT_TEMPLATE)
                    + " actions=" + actionTitles(notification));
        }

        Notification chat = Hosts.chatNotification("42");
        // Both actions come from the same Notification object. Its Mark as read intent still fires
        // after the reply has been handled.
        Hosts.reply(chat.actions[0], "On my way");
        Hosts.send(chat.actions[1].actionIntent, null);
        // The wait ends once the stub holds both requests and a single notification remains.
        Hosts.await(() -> api.received.size() == 2 && manager.getActiveNotifications().length == 1);
        System.out.println("4. Reply and Mark as read sent; the server stand-in received:");
        api.received.forEach(request -> System.out.println("   " + request));
        System.out.println("   notifications left: " + manager.getActiveNotifications().length);
        // Both servers stop here, since nothing after this step talks to them.
        api.stop();
        images.stop(0);

        System.out.println("5. Google sign-in:");
        // Gives the shadowed credential manager an account for the sign-in to return.
        ShadowCredentialManager.setAccount("player@example.com");
        // The arguments are the Unity object, its success and failure method names, and the web
        // client id. The await that follows watches UnityPlayer.messages for the callback.
        NativeGoogleSignIn.signIn("GoogleSignIn", "OnSignedIn", "OnSignInFailed", "web-client-id.apps.example");
        Hosts.await(() -> !UnityPlayer.messages.isEmpty());

        System.out.println("6. Address book:");
        // Registers the stub provider under the contacts authority, so the content resolver's
        // contacts queries reach it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // Creates one contact and returns its id, to which the name and phone data rows are then
        // attached.
        long id = AddressBookTest.contact(game.getContentResolver(), "Anna Berg", 1, null);
        AddressBookTest.data(game.getContentResolver(), id, StructuredName.CONTENT_ITEM_TYPE, "Anna Berg", "Anna", "Berg");
        AddressBookTest.data(game.getContentResolver(), id, Phone.CONTENT_ITEM_TYPE, "+1 555 0100", Phone.TYPE_MOBILE, null);
        // Grants READ_CONTACTS through the application's shadow before the address book checks it.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        AddressBook addressBook = new AddressBook(game);
        System.out.println("   isAuthorized: " + addressBook.isAuthorized());
        // A one-slot array lets the anonymous listener hand back its result. The slot holds either
        // the list or the error message, told apart by instanceof below.
        final Object[] result = new Object[1];
        addressBook.readContacts(new IAddressBookHandler.IReadContactsListener() {
            @Override public void onSuccess(List<AddressBookContact> contacts) {
                result[0] = contacts;
            }

            @Override public void onFailure(String errorMsg) {
                result[0] = errorMsg;
            }
        });
        // The read reports back asynchronously, so the test polls until the listener has filled
        // the slot.
        Hosts.await(() -> result[0] != null);
        if (result[0] instanceof List) {
            for (Object read : (List<?>) result[0]) {
                AddressBookContact readContact = (AddressBookContact) read;
                System.out.println("   " + readContact.displayName + " (" + readContact.givenName + " / "
                        + readContact.familyName + ") phones=" + readContact.phoneNumbers + " emails=" + readContact.emails);
            }
        } else {
            System.out.println("   failed: " + result[0]);
        }
    }

    /**
     * Joins action titles as "[Reply, Mark as read]". A separator is added only once the builder
     * is longer than the opening bracket, and a notification without actions prints "[]".
     */
    private static String actionTitles(Notification notification) {
        StringBuilder titles = new StringBuilder("[");
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                titles.append(titles.length() > 1 ? ", " : "").append(action.title);
            }
        }
        return titles.append("]").toString();
    }
}
