/*
 * Holds one contact read from the address book and builds it step by step. A Builder collects the
 * names, an optional photo, and the phone numbers and email addresses with their types. build()
 * then hands all of it to the private constructor at once. Numbers and emails each live in two
 * lists kept in step, so entry i of a type list belongs to entry i of its value list.
 */
package com.priterex.essentialkit.addressbook;

import android.content.Context;
import android.net.Uri;

import com.priterex.essentialkit.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One contact as read from the address book, for the game to read.
 */
public class AddressBookContact
{
    public final String displayName;
    public final String familyName;
    public final String givenName;
    /** The encoded photo image, or null when the contact has none. */
    public final byte[] photo;
    /**
     * Entry i pairs with entry i of phoneNumberTypes. Both lists only grow through
     * Builder.addPhoneNumber, which appends to each in the same call.
     */
    public final List<String> phoneNumbers;
    /** The ContactsContract phone type of each entry of phoneNumbers. */
    public final List<Integer> phoneNumberTypes;
    public final List<String> emails;
    /** The ContactsContract email type of each entry of emails. */
    public final List<Integer> emailTypes;

    /**
     * Takes the builder's list objects themselves, so numbers or emails added to the builder after
     * build() also appear in this contact.
     */
    private AddressBookContact(Builder builder)
    {
        displayName         = builder.displayName;
        familyName          = builder.familyName;
        givenName           = builder.givenName;
        photo               = builder.photo;
        phoneNumbers        = builder.phoneNumbers;
        phoneNumberTypes    = builder.phoneNumberTypes;
        emails              = builder.emails;
        emailTypes          = builder.emailTypes;
    }

    public static class Builder
    {
        private String displayName;
        private String familyName;
        private String givenName;
        private byte[] photo;
        /**
         * The lists start empty and final, so a contact with no numbers or emails has empty lists,
         * never null ones. Only the names and the photo may stay null.
         */
        private final List<String> phoneNumbers     = new ArrayList<>();
        private final List<Integer> phoneNumberTypes = new ArrayList<>();
        private final List<String> emails           = new ArrayList<>();
        private final List<Integer> emailTypes       = new ArrayList<>();

        public Builder displayName(String displayName)
        {
            this.displayName = displayName;
            return this;
        }

        public Builder familyName(String familyName)
        {
            this.familyName = familyName;
            return this;
        }

        public Builder givenName(String givenName)
        {
            this.givenName = givenName;
            return this;
        }

        /**
         * Reads the photo's image data from its URI. A photo that can't be read is left out.
         */
        public Builder photo(Context context, Uri uri)
        {
            // Copies the stream in 8 KB chunks until read returns -1. Any failure to open or read
            // lands in the catch. Because photo is assigned only after the loop, a partial read
            // never replaces an earlier value.
            try (InputStream stream = context.getContentResolver().openInputStream(uri))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1)
                {
                    bytes.write(buffer, 0, read);
                }
                photo = bytes.toByteArray();
            }
            catch (Exception e)
            {
                Logger.error("Could not read photo " + uri + ": " + e);
            }
            return this;
        }

        public Builder addPhoneNumber(String phoneNumber, int type)
        {
            phoneNumbers.add(phoneNumber);
            phoneNumberTypes.add(type);
            return this;
        }

        public Builder addEmail(String email, int type)
        {
            emails.add(email);
            emailTypes.add(type);
            return this;
        }

        public AddressBookContact build()
        {
            return new AddressBookContact(this);
        }
    }
}
