/*
 * Static helpers shared by the screens: running ApiTasks on an ApiClient, checking server answers
 * and toasting their messages, reading and writing the default shared preferences, and small text
 * and view utilities.
 */
package com.qianseit.westore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.json.JSONObject;

import api.ApiClient;
import api.ApiTask;

public class AppHelper {

    /** The cart's item count, as the last quantity answer gave it. */
    public static int cartCount;

    public static void executeTask(ApiClient client, ApiTask task) {
        executeTasks(client, new ApiTask[]{task});
    }

    public static void executeTasks(ApiClient client, ApiTask[] tasks) {
        // Executes the client once with all tasks, which it runs one after another; the same
        // ApiClient cannot be executed again, so each call needs a new one.
        client.execute(tasks);
    }

    /** True when the server answered succ; otherwise its message is shown. */
    public static boolean isResponseOk(Context context, JSONObject result) {
        // Any rsp other than "succ", including ApiClient's network failure answer, shows a toast
        // and returns false.
        if ("succ".equals(result.optString("rsp"))) {
            return true;
        }
        String message = result.optString("data");
        // The data text wins when it is not empty; otherwise the res code is shown, and with
        // neither the toast is empty.
        showToast(context, message.length() > 0 ? message : result.optString("res"));
        return false;
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static Bitmap loadBitmap(int resId, Context context) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToastText(Context context, String text) {
        showToast(context, text);
    }

    public static void showMessage(Context context, String text) {
        showToast(context, text);
    }

    public static void showAlert(Context context, int resId) {
        new AlertDialog.Builder(context).setMessage(resId)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static String getStringPref(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void savePref(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Booleans keep their type; everything else is stored as its String.valueOf text, so 3 is
        // saved as "3" and null as "null", and both are read back with getStringPref.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk in the background, while the in-memory value is readable at once.
        editor.apply();
    }

    /** The layouts are sized in dp already: nothing to scale. */
    public static void adaptView(View view) {
    }

    public static String concat(Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            // A null part appends "null".
            text.append(part);
        }
        return text.toString();
    }

    /** The first argument is the format of the others; no arguments give "". */
    public static String format(Object... args) {
        if (args.length == 0) {
            return "";
        }
        Object[] rest = new Object[args.length - 1];
        // Drops the format from the arguments, e.g. format("%s of %d", "page", 2) gives "page of
        // 2".
        System.arraycopy(args, 1, rest, 0, rest.length);
        return String.format(String.valueOf(args[0]), rest);
    }

    public static String formatDecimal(Double value, int digits) {
        // Uses the default locale, e.g. 3.14159 with 2 digits gives "3.14", with a comma in some
        // locales; a null value formats as "null".
        return String.format("%." + digits + "f", value);
    }

    public static String getAddressArea(JSONObject address) {
        return address.optString("area");
    }

    public static void removeFromParent(View view) {
        // A view without a ViewGroup parent is left as it is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
