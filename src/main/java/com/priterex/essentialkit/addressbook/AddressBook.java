/*
 * Reads the device address book into immutable contact objects once contact-read permission is
 * granted. readContacts first calls requestPermission, then starts a new thread that runs
 * readContactsInBackground, so the listener's onSuccess or onFailure is called on that worker
 * thread, not the caller's. The background read makes one query for the visible contacts, one name
 * query per contact, and then one pass each over every phone row and every email row. An id-keyed
 * map joins those rows back onto the builders collected from the first query.
 */
package com.priterex.essentialkit.addressbook;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.priterex.essentialkit.utilities.ApplicationUtil;
import com.priterex.essentialkit.utilities.Logger;
import com.priterex.essentialkit.utilities.PermissionUtil;
import com.priterex.essentialkit.utilities.ResourcesUtil;
import com.priterex.essentialkit.utilities.StringUtil;
import com.priterex.essentialkit.utilities.common.interfaces.IFeature;
import com.priterex.essentialkit.utilities.helpers.interfaces.IPermissionRequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressBook implements IFeature
{

    /**
     * Used for permission checks, resource strings and every content-resolver query, so it must be
     * set before any read is started.
     */
    public Context context;
    public static AddressBook   INSTANCE;

    //----------------------------------------------
    //          Features query keys
    //----------------------------------------------

    public static final String ROOT_CONTACT_ID          = ContactsContract.Contacts._ID;
    /**
     * Column names and URIs for the top-level Contacts table; the read selects only
     * ROOT_CONTACT_ID and PHOTO_URI from it.
     */
    public static final Uri CONTACT_CONTENT_URI       = ContactsContract.Contacts.CONTENT_URI;
    public static final String DISPLAY_NAME             = ContactsContract.Contacts.DISPLAY_NAME;
    public static final String HAS_PHONE_NUMBER         = ContactsContract.Contacts.HAS_PHONE_NUMBER;
    public static final String CONTACT_IN_VISIBLE_GROUP = ContactsContract.Contacts.IN_VISIBLE_GROUP;
    public static final String PHOTO_CONTENT_DIRECTORY  = ContactsContract.Contacts.Photo.CONTENT_DIRECTORY;
    public static final String PHOTO_URI                = ContactsContract.Contacts.PHOTO_URI;


    /**
     * Phone data rows; PHONE_CONTACT_ID links each number back to a Contacts row id.
     */
    public static final Uri PHONE_CONTENT_URI          = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    public static final String PHONE_CONTACT_ID          = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    public static final String PHONE_DISPLAY_NAME        = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    public static final String PHONE_NUMBER              = ContactsContract.CommonDataKinds.Phone.NUMBER;
    public static final String PHONE_TYPE                = ContactsContract.CommonDataKinds.Phone.TYPE;


    /**
     * Email data rows; EMAIL_DATA holds the address and EMAIL_CONTACT_ID links it back to a
     * contact.
     */
    public static final Uri EMAIL_CONTENT_URI          = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    public static final String EMAIL_CONTACT_ID          = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
    public static final String EMAIL_DATA                = ContactsContract.CommonDataKinds.Email.DATA;
    public static final String EMAIL_TYPE                = ContactsContract.CommonDataKinds.Email.TYPE;

    /**
     * Used as the MIME-type filter in the per-contact name query against the Data table.
     */
    public static final String CONTENT_ITEM_TYPE        = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    public static final String GIVEN_NAME               = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
    public static final String FAMILY_NAME              = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;

    public static String permissionReason;

    public AddressBook (Context context)
    {
        this.context = context;
    }

    /**
     * Only checks the current grant; it never prompts, unlike requestPermission.
     */
    public boolean isAuthorized()
    {
        return ApplicationUtil.hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Reads all visible contacts on a background thread.
     *
     * @param readListener Read listener with {@link AddressBookContact} result
     */

    public void readContacts(final IAddressBookHandler.IReadContactsListener readListener)
    {
        requestPermission(new IAddressBookHandler.IRequestContactsPermissionListener() {
            @Override public void onSuccess() {

                // The query work runs off the calling thread because it issues one name query per
                // contact plus two full-table scans.
                Runnable workerRunnable = new Runnable() {
                    @Override
                    public void run() {

                        readContactsInBackground(readListener);
                    }
                };

                new Thread(workerRunnable).start();
            }

            // A denied permission is reported through the read listener, and no thread is started.
            @Override public void onFailure(String errorMsg) {
                if(readListener!=null)
                {
                    readListener.onFailure(errorMsg);
                }
            }
        });
    }

    /**
     * Any exception stops the scan, but builders already collected are still built and passed to
     * the listener, which is then chosen by whether an error message was recorded.
     */
    private void readContactsInBackground(IAddressBookHandler.IReadContactsListener readListener) {
        Cursor contacts = null;
        String errorMsg = null;
        // Keeps the builders in cursor order, ascending by display name. The map below points at
        // the same builder objects, so phones and emails added through it show up here.
        List<AddressBookContact.Builder> contactsList = new ArrayList<>();
        try
        {
            ContentResolver contentResolver = context.getContentResolver();
            String[] projection = new String[]{ROOT_CONTACT_ID, PHOTO_URI};
            // The selection keeps only contacts in a visible group.
            contacts = contentResolver.query(CONTACT_CONTENT_URI, projection,
                                             CONTACT_IN_VISIBLE_GROUP + " = '1'", null, DISPLAY_NAME + " ASC");

            // If there are no rows, the whole block is skipped and the listener gets an empty
            // list.
            boolean hasInstances = contacts.moveToFirst();
            // Sized from the row count so one entry per contact fits without rehashing.
            Map<String, AddressBookContact.Builder> idToContactMap = new HashMap<>(contacts.getCount());
            if (hasInstances) {
                do {
                    AddressBookContact.Builder contact = new AddressBookContact.Builder();
                    String uid = getCursorString(contacts, ROOT_CONTACT_ID);

                    /**
                     * Find name, family name and given name of contact.
                     */
                    String[] selectionArgs = {CONTENT_ITEM_TYPE, uid};
                    // Looks up the StructuredName data row whose contact id equals this contact's
                    // id, for example uid "42" with the StructuredName MIME type.
                    Cursor name = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                                                        new String[]{DISPLAY_NAME, FAMILY_NAME, GIVEN_NAME},
                                                        ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ?" + " AND "
                                                                + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                                        selectionArgs, GIVEN_NAME);
                    // The result is not checked. If the contact has no name row, getString on the
                    // unpositioned cursor throws, getCursorString catches it and returns null, and
                    // the three name fields stay unset.
                    name.moveToFirst();
                    String  displayName = getCursorString(name, DISPLAY_NAME);
                    String familyName = getCursorString(name, FAMILY_NAME);
                    String givenName = getCursorString(name, GIVEN_NAME);

                    if (displayName != null)
                        contact.displayName(displayName);
                    if (familyName != null)
                        contact.familyName(familyName);
                    if (givenName != null)
                        contact.givenName(givenName);

                    name.close();

                    String photoUri = getCursorString(contacts, PHOTO_URI);
                    if (!StringUtil.isNullOrEmpty(photoUri))
                    {
                        contact.photo(context, Uri.parse(photoUri));
                    }
                    // Keyed by the id as a string, matching the string read from PHONE_CONTACT_ID
                    // and EMAIL_CONTACT_ID below.
                    idToContactMap.put(uid, contact);
                    contactsList.add(contact);
                } while (contacts.moveToNext());

                /**
                 * Query every phone number and attach it to its contact.
                 */
                Cursor phones = contentResolver.query(PHONE_CONTENT_URI, null, null, null, null);

                // Scans every phone row on the device, not just visible contacts. A row with
                // contact id "42" goes onto builder "42", and a row for a contact that was
                // filtered out misses the map and is skipped.
                while (phones.moveToNext()) {
                    String phoneNumber = getCursorString(phones, PHONE_NUMBER);
                    int phoneType = getCursorInt(phones, PHONE_TYPE);

                    String idContact = getCursorString(phones, PHONE_CONTACT_ID);
                    AddressBookContact.Builder contact = idToContactMap.get(idContact);

                    if( contact==null )
                    {
                        continue;
                    }
                    contact.addPhoneNumber(phoneNumber, phoneType);
                }
                phones.close();

                /**
                 * Query every email and attach it to its contact.
                 */
                Cursor emails = contentResolver.query(EMAIL_CONTENT_URI, null, null, null, null);
                while (emails.moveToNext()) {
                    String emailAddress = getCursorString(emails, EMAIL_DATA);
                    // Rows without an address are skipped before the contact lookup.
                    if (emailAddress != null)
                    {
                        int emailType = getCursorInt(emails, EMAIL_TYPE);
                        AddressBookContact.Builder contact = idToContactMap.get(getCursorString(emails, EMAIL_CONTACT_ID));

                        if( contact==null )
                        {
                            continue;
                        }
                        contact.addEmail(emailAddress, emailType);
                    }
                }
                emails.close();
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            // A non-null message here is what turns the callback into onFailure below.
            errorMsg = e.getMessage();
            Logger.error(errorMsg);
        } finally {
            // Only the outer cursor is closed here. The name, phone and email cursors are closed
            // inline, so an exception between their query and close leaves them open.
            if (contacts != null)
            {
                contacts.close();
            }
        }

        Logger.debug("Total contacts : "+contactsList.size());

        if(readListener!=null)
        {
            // Each builder's build() runs only when a listener exists; with a null listener the
            // read still happens but nothing is returned.
            List<AddressBookContact> profilesList = new ArrayList<>();
            for (AddressBookContact.Builder contact : contactsList) {
                profilesList.add(contact.build());
            }

            if (errorMsg == null)
            {
                readListener.onSuccess(profilesList);
            }
            else
            {
                readListener.onFailure(errorMsg);
            }
        }

    }


    /**
     * Unlike getCursorString, this neither checks for a missing column nor catches read errors.
     */
    public int getCursorInt(Cursor cursor, String key) {
        return cursor.getInt(cursor.getColumnIndex(key));
    }

    /**
     * Returns null both when the column is absent from the cursor and when reading it throws, so
     * callers must handle null either way.
     */
    public String getCursorString(Cursor cursor, String key) {
        try
        {
            int colIndex = cursor.getColumnIndex(key);

            if (colIndex != -1)
            {
                return cursor.getString(colIndex);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override public String getFeatureName() {
        return "Address Book";
    }

    /**
     * Shows a rationale string with the app name substituted, then forwards the grant or deny
     * outcome to the listener.
     */
    public void requestPermission(final IAddressBookHandler.IRequestContactsPermissionListener permissionListener)
    {

        String permissionReason = ResourcesUtil.getString(context, "ADDRESS_BOOK_PERMISSON_REASON");

        // Replaces each occurrence of the literal token %app_name% in the resource string with the
        // application's name.
        permissionReason = permissionReason.replace("%app_name%",ApplicationUtil.getApplicationName(context));
        PermissionUtil.requestPermission(context, Manifest.permission.READ_CONTACTS, permissionReason, new IPermissionRequestCallback() {
            @Override
            public void onPermissionDeny() {

                // A denial is reported with the localized ACCESS_DENIED text as the error message.
                String message = ResourcesUtil.getString(context, "ACCESS_DENIED");

                permissionListener.onFailure(message);
            }
            @Override
            public void onPermissionGrant() {

                permissionListener.onSuccess();
            }
        });
    }
}
