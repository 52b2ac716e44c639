/*
 * Wraps a WebView in a FrameLayout with a thin horizontal progress bar pinned over its top edge.
 * The constructor builds both children and installs the two inner clients. The WebSettings are
 * applied only when a caller invokes setDefaultOption. During a load, MyWebChromeClient drives the
 * bar from the page's progress and hides it at 100. MyWebViewClient replaces the page with an
 * empty document on a load error and turns image loading back on once a page finishes.
 */
package com.zalrevan.sisa.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalrevan.sisa.R;

/**自定义的WebView，简单进行了封装
 */
@SuppressWarnings("deprecation")
public class CusWebView extends FrameLayout {

    /**
     * Created by the constructor; callers reach the inner view through this public field to load
     * pages.
     */
    public WebView mWebView;
    private ProgressBar progressbar;

    /**
     * This is the only constructor, so the view must be built with an AttributeSet, as layout
     * inflation supplies; the attrs go only to FrameLayout.
     */
    public CusWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    /**初始化加载的进度,还有WebView简单的基础配置
     */
    private void initWebView(Context context) {
        mWebView = new WebView(context);
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(webViewParams);
        // The WebView is added first so the progress bar, added after it, draws on top of it.
        addView(mWebView);

        progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The height is 6 raw pixels, not dp; the bar is full width and anchored to the top.
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6, Gravity.TOP);
        progressbar.setLayoutParams(progressParams);
        Drawable drawable = getResources().getDrawable(R.drawable.progress_drawable_horizontal);
        progressbar.setProgressDrawable(drawable);
        addView(progressbar);

        mWebView.setHorizontalScrollBarEnabled(false);//滚动条水平不显示

        mWebView.setVerticalScrollBarEnabled(false); //滚动条竖直不显示

        mWebView.setWebViewClient(new MyWebViewClient());

        mWebView.setWebChromeClient(new MyWebChromeClient());
    }

    /**简单的WebSetting设置
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setDefaultOption() {
        // The constructor does not call this, so until a caller does, the WebView keeps its
        // default settings, with JavaScript off.
        WebSettings webSettings = mWebView.getSettings();

        // Images load automatically only on API 19 and above. Below 19 they stay off until the
        // page has finished, when MyWebViewClient turns them back on.
        if (Build.VERSION.SDK_INT >= 19) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }

        webSettings.setDefaultTextEncodingName("UTF-8");

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webSettings.setDisplayZoomControls(false);

        webSettings.setJavaScriptEnabled(true);

        webSettings.setAllowFileAccess(true);

        // Pinch zoom stays available while the on-screen zoom buttons stay hidden by
        // setDisplayZoomControls(false) above.
        webSettings.setBuiltInZoomControls(true);

        webSettings.setSupportZoom(true);

        webSettings.setLoadWithOverviewMode(true);
    }

    /**继承的WebChromeClient,对进度进行改变
     */
    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden. Any lower value shows a hidden bar again, so a later load
            // brings the bar back, and then sets its fill.
            if(newProgress == 100) {
                progressbar.setVisibility(GONE);
            } else {
                if(progressbar.getVisibility() == GONE) {
                    progressbar.setVisibility(VISIBLE);
                }
                progressbar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**继承的WebViewClient，并不想进行拦截，只是在加载失败的时候清空掉WebView的内容
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Replaces the failed page with an empty HTML document that has no base URL and no
            // history URL.
            mWebView.loadDataWithBaseURL(null,"","text/html","utf-8",null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Pairs with setDefaultOption: below API 19 images are off during the load and are
            // switched on here once. On newer versions the flag is already true, so nothing
            // changes.
            if (!view.getSettings().getLoadsImagesAutomatically()) {
                view.getSettings().setLoadsImagesAutomatically(true);
            }
        }
    }
}
