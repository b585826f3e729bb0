/*
 * Forwards to AppHelper under other names, and adds dp conversion and a bridge that runs a
 * RequestHandler's request and response through an ApiTask.
 */
package com.qianseit.westore;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import api.ApiRequest;
import api.ApiTask;
import net.RequestHandler;
import net.RequestTask;

/**
 * The order screens' names for {@link AppHelper}'s helpers.
 */
public class AppUtils {

    public static int getScreenWidth(Activity activity) {
        return AppHelper.getScreenWidth(activity);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 1.5 is 15 px, and 3 dp is 4.5,
        // rounded to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void showToast(Context context, String text) {
        AppHelper.showToast(context, text);
    }

    public static String formatString(String label, String value) {
        return AppHelper.concat(label, value);
    }

    public static boolean checkResult(Context context, JSONObject result) {
        return AppHelper.isResponseOk(context, result);
    }

    public static void execute(RequestTask client, final RequestHandler handler) {
        // Wraps the handler so that its buildRequest runs on the UI thread and handleResponse gets
        // the answer there, as for any ApiTask.
        AppHelper.executeTask(client, new ApiTask() {
            @Override
            public ApiRequest buildRequest() {
                return handler.buildRequest();
            }

            @Override
            public void onResponse(String response) {
                handler.handleResponse(response);
            }
        });
    }
}
