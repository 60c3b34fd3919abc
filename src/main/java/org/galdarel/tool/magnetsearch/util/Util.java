/*
 * Static helpers. They map a progress value to a backlight level and overlay color, convert
 * progress to a percentage, read the package version and launch the store page and a feedback
 * email.
 */
package org.galdarel.tool.magnetsearch.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import org.galdarel.tool.magnetsearch.R;
import org.galdarel.tool.magnetsearch.object.Brightness;

public class Util {

    private static String TAG = Util.class.getSimpleName();

    /**
     * Backlight used for every progress at or below the pivot, so dimming below it comes only from
     * the overlay.
     */
    private static float minBacklight = 0.04f;

    // Pivot is the progress value after which we adjust backlight
    private static int pivot = 265;

    public static Brightness calculateBrightness(int progress) {
        float bl;
        int argb = 0;

        // At or below the pivot, darkness comes from overlay alpha equal to pivot minus progress,
        // e.g. progress 100 gives alpha 165.
        if (progress <= pivot) {
            bl = minBacklight;
            // calculate alpha
            argb = pivot - progress;
            // Caps alpha at 255, which happens only for progress of 10 or less.
            if (argb > 255) {
                argb = 255;
            }
        } else {
            // Above the pivot the overlay is fully transparent and backlight rises linearly, e.g.
            // 266 gives about 0.043 and 510 gives 1.0.
            argb = 0;
            // calculate backlight
            bl = (progress - 255) / 255f;
        }

        // Moves alpha into the top byte of an ARGB int with zero RGB, giving a black tint. An
        // alpha of 255 makes the int negative, as usual for ARGB.
        argb = argb << 24;

        Log.d(TAG, String.format("Progress: %d, Backlight: %f, Color: %d", progress, bl, argb));
        return new Brightness(bl, argb);
    }

    /**
     * Integer division truncates, so progress 275 gives 27500 / 510 = 53.
     */
    public static int progress2Percent(int progress) {
        return progress * 100 / Constants.MAXIMUM_VALUE;

    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public static String getVersionName(Context ctx) {
        String version = "";
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TAG", e.getMessage());
        }
        return version;
    }

    /**
     * Falls back to "1" when the lookup fails, and returns the code as a string.
     */
    public static String getVersionCode(Context ctx) {
        int version = 1;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TAG", e.getMessage());
        }
        return String.valueOf(version);
    }

    /**
     * With no app able to view the URI, a toast is shown instead of crashing.
     */
    public static void rateOnGooglePlay(Context ctx) {
        Uri uri = Uri.parse("https://store.example/app");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            ctx.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast toast = Toast.makeText(ctx, "Cound not find app in Google Play", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The subject includes the version name, and the message goes through a chooser. If no mail
     * app exists, the failure is only logged.
     */
    public static void sendFeedback(Context ctx) {
        String version = getVersionName(ctx);
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", ctx.getString(R.string.developer_email), null));
        String subject = ctx.getString(R.string.about_feedback_subject, version);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.about_feedback_hint));
        try {
            ctx.startActivity(Intent.createChooser(email, ctx.getString(R.string.about_feedback_send)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
