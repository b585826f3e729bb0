/*
 * Base for screens that take their messages on the main thread. The handler passes each message's
 * what and the message itself to handleMessage, which does nothing here and is meant to be
 * overridden. The other methods are thin helpers for running API tasks, getting the loading
 * dialog, loading images and sizing views.
 */
package common;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.qianseit.westore.AppHelper;
import com.qianseit.westore.base.BaseActivity;
import com.qianseit.westore.base.DoActivity;

import api.ApiClient;
import api.ApiTask;

/**
 * A screen whose messages (e.g. a payment's result) arrive through {@link #handler}.
 */
public class BaseFragment extends BaseActivity {

    /**
     * The handler is bound to the main looper, so handleMessage runs on the UI thread whichever
     * thread sends the message.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseFragment.this.handleMessage(msg.what, msg);
        }
    };

    public void handleMessage(int id, Message message) {
    }

    public void runTasks(ApiTask[] tasks) {
        AppHelper.executeTasks(new ApiClient(), tasks);
    }

    public Dialog getLoadingDialog() {
        // This only works when activity is a DoActivity; any other activity makes the cast throw.
        return ((DoActivity) activity).getLoadingDialog();
    }

    public void displayScaledImage(ImageView view, String url, ImageScaleType scaleType) {
        loadImage(view, url, scaleType);
    }

    public void resizeView(View view, int width, int height) {
        // The view must already have layout params, as a view added to a parent does; otherwise
        // getLayoutParams returns null and the next line throws.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
}
