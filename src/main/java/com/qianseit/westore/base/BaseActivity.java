/*
 * Base for each screen. On attach it keeps the host activity and the host's shared TitleBar; on
 * create it keeps the ImageLoader and the host intent's open mode; onCreateView returns whatever
 * initView put in rootView. Key presses arrive from AgentActivity.onKeyDown, and loading calls go
 * to the host's dialog.
 */
package com.qianseit.westore.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * A screen: a support Fragment shown by a {@link DoActivity} host.
 */
public class BaseActivity extends Fragment implements View.OnClickListener {

    /** The host intent's open mode; 19 picks a goods item and returns it. */
    public static final String EXTRA_OPEN_MODE = "com.qianseit.westore.EXTRA_OPEN_MODE";

    /**
     * This field and mActivity point to the same host activity.
     */
    protected FragmentActivity activity;
    protected FragmentActivity mActivity;
    protected View rootView;
    protected ViewGroup parentView;
    protected int openMode;
    protected ImageLoader imageLoader;
    protected TitleBar titleBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity and, for the next line, a DoActivity; any other host
        // throws ClassCastException.
        this.activity = mActivity = (FragmentActivity) activity;
        titleBar = ((DoActivity) activity).getTitleBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        // Read from the host's intent, so every screen in one host sees the same mode; it is 0
        // when the extra is absent.
        openMode = activity.getIntent().getIntExtra(EXTRA_OPEN_MODE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = container;
        // Subclasses must set rootView here; if it is left null, the fragment gets no view and
        // findView fails.
        initView(inflater, container, savedInstanceState);
        return rootView;
    }

    /** Builds the screen and sets {@link #rootView}. */
    public void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void onClick(View v) {
    }

    /** True when the screen has handled the key. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves the key to the host's default handling.
        return false;
    }

    public void displayImage(ImageView view, String url) {
        // Uses the loader's default options, which AgentApplication sets to cache in memory and on
        // disk.
        ImageLoader.getInstance().displayImage(url, view);
    }

    public void loadImage(ImageView view, String url) {
        displayImage(view, url);
    }

    public void loadImage(ImageView view, String url, ImageScaleType scaleType) {
        // Builds fresh options on each call, so the scale type applies to this image only.
        ImageLoader.getInstance().displayImage(url, view, new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).imageScaleType(scaleType).build());
    }

    /**
     * Delegates to the host's single loading dialog, which all its screens share.
     */
    public void showLoading() {
        ((DoActivity) activity).showLoading();
    }

    public void hideLoading() {
        ((DoActivity) activity).hideLoading();
    }
}
