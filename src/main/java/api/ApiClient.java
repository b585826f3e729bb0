/*
 * Sends shop API calls as HTTP POST from an AsyncTask. doInBackground takes the tasks in order,
 * gets each request by running buildRequest on the main thread, posts it, and hands the answer to
 * onProgressUpdate, which calls the task's onResponse on the UI thread. Network and HTTP errors do
 * not reach the task as exceptions; they come back as a JSON answer with rsp "fail", which
 * AppHelper.isResponseOk turns into a toast.
 */
package api;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Runs ApiTasks in turn: each request is built on the UI thread, posted as a form
 * (method=&lt;method&gt; and the params) in the background, and its answer handed to the task on
 * the UI thread. The system property shop.api, when set, is the url every request goes to.
 */
public class ApiClient extends AsyncTask<ApiTask, Object, Void> {

    /**
     * The system property name; when it is set, its value replaces each request's own url.
     */
    public static final String SETTING = "shop.api";

    /**
     * Posts work to the UI thread for buildOnMainThread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    @Override
    protected Void doInBackground(ApiTask... tasks) {
        for (ApiTask task : tasks) {
            // Blocks this background thread until the main thread has built the request; a null
            // request, or one whose build threw, skips the task, so that task gets no onResponse.
            ApiRequest request = buildOnMainThread(task);
            if (request != null) {
                // publishProgress carries the task and its answer as a pair, which
                // onProgressUpdate unpacks by position.
                publishProgress(task, post(request));
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        ((ApiTask) values[0]).onResponse((String) values[1]);
    }

    private static ApiRequest buildOnMainThread(final ApiTask task) {
        // Waiting on a posted job from the main thread itself would never finish, so on that
        // thread the request is built directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return task.buildRequest();
        }
        FutureTask<ApiRequest> future = new FutureTask<ApiRequest>(task::buildRequest);
        MAIN.post(future);
        try {
            return future.get();
        } catch (Exception e) {
            return null;
        }
    }

    private static String post(ApiRequest request) {
        try {
            // The method name leads the form, then the params in their insertion order, e.g.
            // method x with goods_id 7 gives "method=x&goods_id=7".
            StringBuilder body = new StringBuilder("method=").append(encode(request.getMethod()));
            for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                body.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty(SETTING, request.getUrl())).openConnection();
            // Fifteen seconds to connect and thirty between reads, after which an exception lands
            // in the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws on an HTTP error status, so such answers also become the
            // failure JSON.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, read);
            }
            in.close();
            return answer.toString("UTF-8");
        } catch (Exception e) {
            try {
                return new JSONObject().put("rsp", "fail").put("res", "network")
                        .put("data", "网络连接失败").toString();
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    private static String encode(String value) throws Exception {
        // A null key or value is sent as empty.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
