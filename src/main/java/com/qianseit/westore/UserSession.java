/*
 * Every getter re-reads and parses the stored JSON, so the values follow the preferences with
 * nothing cached.
 */
package com.qianseit.westore;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The signed-in member, as the login screen saved its data (JSON under {@link #KEY_MEMBER} in the
 * {@link #PREFS} preferences).
 */
public class UserSession {

    public static final String PREFS = "user_session";
    public static final String KEY_MEMBER = "member";

    private final Context context;

    public UserSession(Context context) {
        this.context = context;
    }

    public JSONObject getMemberData() {
        try {
            // A missing entry reads as "{}" and unparseable text gives an empty object, so the
            // getters below then return empty strings.
            return new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_MEMBER, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getMemberId() {
        return getMemberData().optString("member_id");
    }

    public String getMobile() {
        return getMemberData().optString("mobile");
    }

    public String getAvatar() {
        return getMemberData().optString("avatar");
    }

    public String getWxName() {
        return getMemberData().optString("wx_name");
    }

    /**
     * Picks the first non-empty of name, wx_name and mobile, e.g. no name but wx_name "amy" gives
     * "amy".
     */
    public String getDisplayName(Context context) {
        JSONObject member = getMemberData();
        String name = member.optString("name");
        if (TextUtils.isEmpty(name)) {
            name = member.optString("wx_name");
        }
        return TextUtils.isEmpty(name) ? member.optString("mobile") : name;
    }
}
