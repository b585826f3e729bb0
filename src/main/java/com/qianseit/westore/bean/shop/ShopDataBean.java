package com.qianseit.westore.bean.shop;

/**
 * The shop's settings. Nothing in this part of the program loads them, so they stay empty.
 */
public class ShopDataBean {

    public static class ShopData {

        private static final ShareTxt SHARE_TXT = new ShareTxt();

        public static ShareTxt getShare_txt() {
            return SHARE_TXT;
        }
    }

    /** The shop's share texts. */
    public static class ShareTxt {

        private String goods = "";

        public String getGoods() {
            return goods;
        }
    }
}
