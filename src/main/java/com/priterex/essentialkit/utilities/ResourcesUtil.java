/*
 * Looks up a string resource by name at run time. An unknown name gives id 0, for which getString
 * throws Resources.NotFoundException.
 */
package com.priterex.essentialkit.utilities;

import android.content.Context;

public class ResourcesUtil
{
    /**
     * The string resource of the given name in the application's package.
     */
    public static String getString(Context context, String name)
    {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
