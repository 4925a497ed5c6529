/*
 * Locates the profile avatar file and loads it as a round, anti-aliased drawable for display. Both
 * methods resolve the same path through the application context, so code that saves the file and
 * code that reads it agree on its location whatever Context each holds.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup for the user's profile avatar, stored under a fixed file name in
 * the app-private files directory.
 */
public abstract class VitaBridgeProfileAvatarHelper {

    public static final Logger LOG = LoggerFactory.getLogger(VitaBridgeProfileAvatarHelper.class);

    public static final File avatarFile(Context ctx) {
        // The file name is fixed, so only one avatar is kept, and saving a new picture means
        // overwriting this file.
        return new File(ctx.getApplicationContext().getFilesDir(), "vitabridge_profile_avatar.jpg");
    }

    /**
     * Returns a circular drawable of the avatar, or null when (a) no
     * avatar file exists or it is empty or (b) the file cannot be
     * decoded. Failures are silent.
     */
    public static final Drawable loadCircularDrawable(Context context) {
        java.io.File file = avatarFile(context);
        Drawable drawable = null;
        // Missing and zero-length files are skipped before decoding and return null without
        // calling BitmapFactory.
        if (file.exists() && file.length() > 0) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) { // null = file could not be decoded
                    Resources resources = context.getResources();
                    RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(resources, bitmap);
                    // Make the drawable circular (radius half the shorter side, for example 100
                    // for a 300×200 bitmap, so a non-square bitmap is still cut to a full
                    // circle), then enable anti-aliasing
                    rounded.setCircular(true);
                    rounded.setAntiAlias(true);
                    drawable = rounded;
                }
            } catch (Throwable e) {
                // Because the catch covers Throwable, decode errors, including OutOfMemoryError on
                // a large file, also give null.
                drawable = null;
            }
        }
        return drawable;
    }

}
