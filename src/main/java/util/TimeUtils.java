/*
 * Assorted view and file helpers: converting dip to pixels, writing countdown text, and saving
 * bitmaps into the application's cache dir so they can be shared as file URIs.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.qianseit.westore.AgentApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TimeUtils {

    public static int dipToPx(Context context, float dip) {
        // Rounds to the nearest pixel: 10 dip at density 1.5 gives 15 px.
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    /** Seconds left as days, hours and minutes, e.g. "9天23小时59分". */
    public static String formatCountdown(long seconds) {
        // Negative input shows as zero and leftover seconds are dropped, so 90061 gives 1天1小时1分.
        seconds = Math.max(0, seconds);
        return (seconds / 86400) + "天" + (seconds % 86400 / 3600) + "小时" + (seconds % 3600 / 60) + "分";
    }

    public static String getCacheDir() {
        return AgentApplication.getInstance().getCacheDir().getPath();
    }

    /** Saves bitmap as a JPEG named name in the cache dir. */
    public static void saveBitmap(String name, Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(new File(getCacheDir(), name));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Hands the images to Android's share chooser. */
    public static void shareImages(Activity activity, List<Bitmap> bitmaps) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < bitmaps.size(); i++) {
            // Each bitmap is written to share_0.jpg, share_1.jpg and so on before its URI is
            // built, so a later share overwrites earlier files with the same index.
            saveBitmap("share_" + i + ".jpg", bitmaps.get(i));
            uris.add(Uri.fromFile(new File(getCacheDir(), "share_" + i + ".jpg")));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }
}
