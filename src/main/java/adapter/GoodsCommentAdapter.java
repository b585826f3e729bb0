/*
 * Lists a goods item's comments as two-line rows. setGoodsId asks the server for them through an
 * ApiClient task. When the answer arrives on the UI thread, the list is replaced and the view is
 * notified, so getCount, getItem and getView read the last good answer. Until an answer with rsp
 * "succ" and a data array arrives, the list is empty, and a failed or malformed answer leaves the
 * earlier comments shown.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qianseit.westore.AppHelper;
import com.qianseit.westore.base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import api.ApiRequest;
import api.ApiTask;

/**
 * The goods' comments, loaded from the server: author and time over the comment.
 */
public class GoodsCommentAdapter extends BaseAdapter {

    /**
     * The hosting screen; its activity is the context of every row view.
     */
    private final BaseActivity fragment;
    private final ImageLoader imageLoader;
    private final List<JSONObject> comments = new ArrayList<JSONObject>();

    public GoodsCommentAdapter(BaseActivity fragment, ImageLoader imageLoader) {
        this.fragment = fragment;
        this.imageLoader = imageLoader;
    }

    /** Loads the comments of the goods. */
    public void setGoodsId(final String goodsId) {
        // Each call makes a new ApiClient, since an AsyncTask instance runs only once; calling
        // again with another goods id starts a second request, and whichever answers last fills
        // the list.
        AppHelper.executeTask(new ApiClient(), new ApiTask() {
            @Override
            public ApiRequest buildRequest() {
                return new ApiRequest("", "mobileapi.goods.get_comments").addParam("goods_id", goodsId);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    JSONArray data = result.optJSONArray("data");
                    if ("succ".equals(result.optString("rsp")) && data != null) {
                        // The list is cleared only after the answer proved good, so a network
                        // failure, which ApiClient turns into an rsp "fail" answer, keeps what was
                        // there.
                        comments.clear();
                        for (int i = 0; i < data.length(); i++) {
                            comments.add(data.optJSONObject(i));
                        }
                        notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is one built below: a vertical LinearLayout whose first child is the
        // heading and whose second is the comment text.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(fragment.getActivity());
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(new TextView(fragment.getActivity()));
            row.addView(new TextView(fragment.getActivity()));
        }
        // The heading joins author and time with two spaces, e.g. author "amy" and time "10:20"
        // give "amy  10:20"; a missing field shows as empty text.
        JSONObject comment = comments.get(position);
        ((TextView) row.getChildAt(0)).setText(comment.optString("author") + "  " + comment.optString("time"));
        ((TextView) row.getChildAt(1)).setText(comment.optString("comment"));
        return row;
    }
}
