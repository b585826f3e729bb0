/*
 * Sends the pay password and the signed-in member's id to the server. When the answer passes
 * AppHelper's check, it hands the parsed JSON to the subclass's onSuccess. start runs the task;
 * buildRequest shows the fragment's loading indicator, and onResponse hides it before parsing.
 */
package task;

import com.qianseit.westore.AgentApplication;
import com.qianseit.westore.AppHelper;

import org.json.JSONObject;

import api.ApiClient;
import api.ApiRequest;
import api.ApiTask;
import common.BaseFragment;

/**
 * Checks the member's pay password with the server, then calls {@link #onSuccess}.
 */
public abstract class PayPasswordTask implements ApiTask {

    private final BaseFragment fragment;
    private final String password;

    public PayPasswordTask(BaseFragment fragment, String password) {
        this.fragment = fragment;
        this.password = password;
    }

    public void start() {
        AppHelper.executeTask(new ApiClient(), this);
    }

    @Override
    public ApiRequest buildRequest() {
        fragment.showLoading();
        return new ApiRequest("https://www.shop.example//index.php/api", "mobileapi.member.verify_pay_password")
                .addParam("pay_password", password)
                .addParam("member_id", AgentApplication.getUserSession(fragment.getActivity()).getMemberId());
    }

    @Override
    public void onResponse(String response) {
        fragment.hideLoading();
        // A response that is not JSON skips onSuccess, and any exception thrown from onSuccess is
        // also caught and printed here.
        try {
            JSONObject result = new JSONObject(response);
            if (AppHelper.isResponseOk(fragment.getActivity(), result)) {
                onSuccess(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void onSuccess(JSONObject result);
}
