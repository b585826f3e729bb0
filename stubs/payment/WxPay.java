package payment;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;

/**
 * Stand-in for WeChat Pay, which needs the WeChat app. It is billing, so nothing is paid: the
 * user comes back at once, and the result flag (WXPayResult) is saved as WeChat's result screen
 * saves it, so the order screen asks the shop server on its return.
 */
public class WxPay {

    public static void pay(Context context, JSONObject request) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("WXPayResult", true).apply();
    }
}
