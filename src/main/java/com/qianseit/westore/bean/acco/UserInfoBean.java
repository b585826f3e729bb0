package com.qianseit.westore.bean.acco;

import com.qianseit.westore.AgentApplication;

public class UserInfoBean {

    /** The signed-in member's account. */
    public static class UserInfo {

        /** The member has set a pay password. */
        public static boolean isVerify_pay_password() {
            return AgentApplication.getInstance().getUserSession().getMemberData()
                    .optBoolean("verify_pay_password");
        }
    }
}
