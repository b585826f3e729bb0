/*
 * Creates the app-wide UserSession and AppUser at start and sets up the shared ImageLoader; static
 * getters reach them from any context.
 */
package com.qianseit.westore;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import user.AppUser;

public class AgentApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null only before the application has been created.
     */
    private static AgentApplication instance;

    private UserSession userSession;
    private AppUser appUser;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        userSession = new UserSession(this);
        appUser = new AppUser();
        // The default options cache every image in memory and on disk; BaseActivity.displayImage
        // relies on these defaults.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true).build())
                .build());
    }

    public static AgentApplication getInstance() {
        return instance;
    }

    public static AgentApplication getApp(Context context) {
        return (AgentApplication) context.getApplicationContext();
    }

    public static UserSession getUserSession(Context context) {
        return getApp(context).getUserSession();
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public AppUser getAppUser() {
        return appUser;
    }

    /** A member is signed in. */
    public boolean isLoggedIn() {
        // Reads the saved member data on each call, so a login or logout written to the
        // preferences is seen at once.
        return !TextUtils.isEmpty(userSession.getMemberId());
    }
}
