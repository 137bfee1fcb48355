/*
 * PermissionUtil calls one of these two once the permission's state is known.
 */
package com.priterex.essentialkit.utilities.helpers.interfaces;

/**
 * The user's answer to a permission request.
 */
public interface IPermissionRequestCallback
{
    void onPermissionGrant();

    void onPermissionDeny();
}
