/*
 * Picks the PendingIntent mutability flag once, at class load, from the SDK level and codename,
 * and wraps PendingIntent.getActivity. createActivityPendingIntent passes the caller's flags
 * unchanged, so callers must OR mutabilityFlag into them themselves.
 */
package app.remote;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class PendingIntentFlags
{
    public static final int mutabilityFlag;

    static
    {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.S)
        {
            mutabilityFlag = PendingIntent.FLAG_MUTABLE;
        }
        else if (sdkInt >= Build.VERSION_CODES.R && isPreviewCodenameAtLeastS(Build.VERSION.CODENAME))
        {
            // API 30 preview builds named with a single letter from S to Z
            mutabilityFlag = PendingIntent.FLAG_MUTABLE;
        }
        else
        {
            mutabilityFlag = 0;
        }
    }

    private static boolean isPreviewCodenameAtLeastS(String codename)
    {
        // Example: codename "S" gives true, while a release codename such as "REL" fails the
        // length check and yields 0.
        return codename.length() == 1 && codename.charAt(0) >= 'S' && codename.charAt(0) <= 'Z';
    }

    public static PendingIntent createActivityPendingIntent(Context context, int requestCode, Intent intent, int flags)
    {
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
