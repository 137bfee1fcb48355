/*
 * Runs a permission request in up to three steps. An existing grant is reported at once. Otherwise
 * an explanation dialog is shown on the main thread, and OK adds a headless fragment that calls
 * requestPermissions and receives the answer. Permission and callback reach the fragment through
 * its fields, which are set before it is added because onCreate reads them.
 */
package com.priterex.essentialkit.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.priterex.essentialkit.utilities.helpers.interfaces.IPermissionRequestCallback;

/**
 * Asks the user for a runtime permission and reports the answer. The request runs through a
 * fragment of its own, so the answer comes back without the host activity's result callback.
 */
public class PermissionUtil
{
    public static final String FRAGMENT_TAG = "essentialkit_permission_request";
    private static final int REQUEST_CODE = 1101;

    /**
     * A granted permission is reported at once. Otherwise the reason is shown to the user, and the
     * system prompt follows from the activity that the context is. Callers may be on any thread.
     */
    public static void requestPermission(final Context context, final String permission, final String reason,
                                         final IPermissionRequestCallback callback)
    {
        // An existing grant skips the dialog and calls back on the caller's own thread.
        if (ApplicationUtil.hasPermission(context, permission))
        {
            callback.onPermissionGrant();
            return;
        }

        // From here on the context must be an Activity, since both the dialog and the fragment
        // manager come from it.
        final Activity activity = (Activity) context;
        // Dialogs need the main thread, so the dialog is posted there whatever thread called in.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // The dialog can't be cancelled, so back or an outside tap can't dismiss it. OK is
                // the only way on, and it always leads to the system prompt.
                new AlertDialog.Builder(activity)
                        .setMessage(reason)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                PermissionRequestFragment fragment = new PermissionRequestFragment();
                                fragment.permission = permission;
                                fragment.callback   = callback;
                                activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commit();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shows the system prompt once it is attached and removes itself with the answer.
     */
    public static class PermissionRequestFragment extends Fragment
    {
        private String permission;
        private IPermissionRequestCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            requestPermissions(new String[]{permission}, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            // The fragment removes itself before reporting. An empty grantResults, as when the
            // prompt is interrupted, counts as a denial.
            getFragmentManager().beginTransaction().remove(this).commit();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                callback.onPermissionGrant();
            }
            else
            {
                callback.onPermissionDeny();
            }
        }
    }
}
