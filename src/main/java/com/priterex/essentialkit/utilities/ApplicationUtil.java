/*
 * Small Context helpers: whether a runtime permission is currently granted, and the application's
 * label loaded through the package manager as a plain string.
 */
package com.priterex.essentialkit.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationUtil
{
    public static boolean hasPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The application's label, as the launcher shows it.
     */
    public static String getApplicationName(Context context)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
