/*
 * Callback pairs for reading contacts and for asking for the contacts permission. Each reports
 * success, with the list for a read, or an error message.
 */
package com.priterex.essentialkit.addressbook;

import java.util.List;

/**
 * Listeners through which the address book hands its results back to the game.
 */
public interface IAddressBookHandler
{
    interface IReadContactsListener
    {
        void onSuccess(List<AddressBookContact> contacts);

        void onFailure(String errorMsg);
    }

    interface IRequestContactsPermissionListener
    {
        void onSuccess();

        void onFailure(String errorMsg);
    }
}
