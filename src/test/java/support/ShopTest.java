package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianseit.westore.UserSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import shopserver.ShopServer;

/**
 * Runs each test against a fresh shop server stand-in on 127.0.0.1, with member 1 signed in as the
 * login screen leaves a member, and the api calls' background work done at once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {

    public static final String MEMBER = "{\"member_id\":\"1\",\"name\":\"张三\",\"mobile\":\"13800000001\","
            + "\"member_lv_id\":\"1\",\"verify_pay_password\":true}";

    protected ShopServer server;

    @Before
    public void startShop() throws Exception {
        server = ShopServer.start(0);
        System.setProperty(ApiClient.SETTING, server.url());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        signIn(MEMBER);
    }

    @After
    public void stopShop() {
        server.stop();
        System.clearProperty(ApiClient.SETTING);
    }

    protected static void signIn(String member) {
        RuntimeEnvironment.getApplication().getSharedPreferences(UserSession.PREFS, 0).edit()
                .putString(UserSession.KEY_MEMBER, member).commit();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity as Android would, and lets its first calls answer. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Calls the shop server as the app does: a form post of method and the params' name, value pairs. */
    protected JSONObject post(String method, String... params) throws Exception {
        StringBuilder body = new StringBuilder("method=" + method);
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** The texts of the visible text views under view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
