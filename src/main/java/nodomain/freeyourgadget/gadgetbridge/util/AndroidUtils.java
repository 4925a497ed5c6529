/*
 * Wraps three framework calls used around the app: changing the locale of a context's resources,
 * looking up an installed package and opening the share chooser. Each method works alone and keeps
 * no state.
 */
package nodomain.freeyourgadget.gadgetbridge.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.util.Locale;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;

/** Small Android helpers: the app's language, installed packages and sharing text. */
public class AndroidUtils {
    /** Applies the locale to the context's resources, so strings read afterwards use it. */
    public static void setLanguage(ContextWrapper context, Locale language) {
        // Works on a copy of the current configuration, so only the locale differs from what the
        // resources already use.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(language);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            // Goes through the application context, so the result does not depend on the caller;
            // an unknown package throws NameNotFoundException, which becomes false.
            GBApplication.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void shareText(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, null);
        // NEW_TASK lets the chooser start from a context that is not an Activity, such as a
        // service or the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
