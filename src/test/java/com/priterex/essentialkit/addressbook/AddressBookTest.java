/*
 * Runs AddressBook.readContacts against a contacts provider holding three contacts, one of them
 * outside the visible group, and checks both outcomes the listener can report. With READ_CONTACTS
 * granted, the listener gets the two visible contacts sorted by name, with name parts, phones,
 * emails and photo bytes. Without the permission, a reason dialog comes first, and a denial after
 * it yields an error text. The listener completes a single future with either the list or the
 * message, and each test reads whatever arrives within ten seconds.
 */
package com.priterex.essentialkit.addressbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.evmelia.stubs.ContactsProviderStub;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.priterex.essentialkit.utilities.PermissionUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {

    private Activity activity;
    /**
     * Holds the first outcome only: a List on success or a String on failure. CompletableFuture
     * ignores any later complete call.
     */
    private final CompletableFuture<Object> result = new CompletableFuture<>();
    private final IAddressBookHandler.IReadContactsListener listener = new IAddressBookHandler.IReadContactsListener() {
        @Override public void onSuccess(List<AddressBookContact> contacts) {
            result.complete(contacts);
        }

        @Override public void onFailure(String errorMsg) {
            result.complete(errorMsg);
        }
    };

    @Before
    public void deviceWithContacts() throws Exception {
        // setup() drives the activity through create, start and resume; creating it also makes it
        // UnityPlayer.currentActivity.
        activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        // Registers the stub under the contacts authority, so the resolver's inserts and queries
        // on ContactsContract URIs reach its SQLite tables.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // A temp file with three known bytes serves as the photo for Adam only. The success test
        // can then expect exactly these bytes for Adam and null for Zoe.
        File photo = File.createTempFile("photo", ".png");
        photo.deleteOnExit();
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        ContentResolver resolver = activity.getContentResolver();
        long zoe = contact(resolver, "Zoe Quinn", 1, null);
        long adam = contact(resolver, "Adam Berg", 1, Uri.fromFile(photo).toString());
        // A visible flag of 0 keeps this contact out of the expected two. Its phone row below must
        // therefore not appear on any returned contact.
        long hidden = contact(resolver, "Hidden Helper", 0, null);
        data(resolver, zoe, StructuredName.CONTENT_ITEM_TYPE, "Zoe Quinn", "Zoe", "Quinn");
        data(resolver, adam, StructuredName.CONTENT_ITEM_TYPE, "Adam Berg", "Adam", "Berg");
        // The phones are inserted mobile first, then work; the test expects both numbers and both
        // type codes in that same order.
        data(resolver, adam, Phone.CONTENT_ITEM_TYPE, "+1 555 0100", Phone.TYPE_MOBILE, null);
        data(resolver, adam, Phone.CONTENT_ITEM_TYPE, "+1 555 0101", Phone.TYPE_WORK, null);
        data(resolver, zoe, Email.CONTENT_ITEM_TYPE, "zoe@example.com", Email.TYPE_HOME, null);
        data(resolver, hidden, Phone.CONTENT_ITEM_TYPE, "+1 555 0199", Phone.TYPE_MOBILE, null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void grantedReadGivesVisibleContactsSortedWithTheirDetails() throws Exception {
        // The permission is granted before the call, so the result comes back without any dialog
        // or looper step.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        new AddressBook(activity).readContacts(listener);

        // On failure the future holds a String, so this cast throws and fails the test instead of
        // reading a wrong list.
        List<AddressBookContact> contacts = (List<AddressBookContact>) result.get(10, TimeUnit.SECONDS);
        assertEquals(2, contacts.size());
        // Adam comes first although Zoe was inserted first, which is what shows that the result is
        // sorted by name.
        AddressBookContact adam = contacts.get(0);
        assertEquals("Adam Berg", adam.displayName);
        assertEquals("Adam", adam.givenName);
        assertEquals("Berg", adam.familyName);
        assertEquals(List.of("+1 555 0100", "+1 555 0101"), adam.phoneNumbers);
        assertEquals(List.of(Phone.TYPE_MOBILE, Phone.TYPE_WORK), adam.phoneNumberTypes);
        assertArrayEquals(new byte[] {1, 2, 3}, adam.photo);
        AddressBookContact zoe = contacts.get(1);
        assertEquals("Zoe Quinn", zoe.displayName);
        assertEquals(List.of("zoe@example.com"), zoe.emails);
        assertEquals(List.of(Email.TYPE_HOME), zoe.emailTypes);
        assertNull(zoe.photo);
    }

    @Test
    public void deniedPromptAfterTheReasonGivesAccessDenied() throws Exception {
        // No permission is granted here, so a reason dialog is expected; idling the main looper
        // lets it be shown before it is read.
        new AddressBook(activity).readContacts(listener);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Evmelia reads your contacts to find your friends who play.",
                shadowOf(reason).getMessage().toString());
        // Accepting the reason leads on to the permission request, which is made through a
        // fragment stored under PermissionUtil.FRAGMENT_TAG.
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The test plays the system's answer by calling that fragment's callback directly with a
        // denial of READ_CONTACTS.
        activity.getFragmentManager().findFragmentByTag(PermissionUtil.FRAGMENT_TAG).onRequestPermissionsResult(
                0, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals("Access to contacts was denied.", result.get(10, TimeUnit.SECONDS));
    }

    /** Inserts a contact as the device's contacts app would; the start example uses it too. */
    public static long contact(ContentResolver resolver, String displayName, int visible, String photoUri) {
        // The visible flag goes into in_visible_group, and a null photoUri is stored as SQL NULL.
        // The new id comes from the last path segment of the returned URI, so .../contacts/2 gives
        // 2.
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
        values.put(ContactsContract.Contacts.IN_VISIBLE_GROUP, visible);
        values.put(ContactsContract.Contacts.PHOTO_URI, photoUri);
        return Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * Fills the generic data columns that the mimetype gives meaning to. For a name, data1 is the
     * display name, data2 the given name and data3 the family name. For a phone or an email, data1
     * is the value and data2 the type code, turned into text by String.valueOf.
     */
    public static void data(ContentResolver resolver, long contactId, String mimetype, String data1, Object data2,
                            String data3) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DATA1, data1);
        values.put(ContactsContract.Data.DATA2, String.valueOf(data2));
        values.put(ContactsContract.Data.DATA3, data3);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
