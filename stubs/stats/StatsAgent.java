package stats;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it only logs the page and event
 * names it is given.
 */
public class StatsAgent {

    private static final String TAG = "StatsAgent";

    public static void onPageStart(String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "page end " + page);
    }

    public static void onEvent(Context context, String event) {
        Log.d(TAG, "event " + event);
    }
}
