/*
 * Base screen that shows one WebView. onCreate sets the layout, looks up the WebView, configures
 * it and loads the first URL, in that order, so mWebView is set before setupWebView and loadURL
 * use it. Subclasses supply the layout id, the WebView id and the first URL by overriding the
 * getters. They receive navigation and page-finished events through the public hook methods, which
 * the installed WebViewClient forwards to. Subclasses can call fullScreen to hide the system bars.
 */
package jp.co.dorrato.zzlib.screen;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * WebView を1枚表示する画面の基底クラス
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate from getWebView and null until then, so setupWebView and loadURL must
     * run after that assignment.
     */
    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupContent();
        // Must come after setupContent, because findViewById only finds the view once the layout
        // has been set.
        mWebView = getWebView();
        setupWebView();
        loadURL();
    }

    protected void setupContent() {
        setContentView(getLayoutResourceId());
    }

    protected WebView getWebView() {
        return findViewById(getWebViewId());
    }

    public Integer getLayoutResourceId() {
        return null;
    }

    public Integer getWebViewId() {
        return null;
    }

    protected void setupWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Boolean.TRUE.equals turns a null hook result into false, so the WebView loads
                // the URL itself unless the hook returns TRUE.
                return Boolean.TRUE.equals(WebViewActivity.this.shouldOverrideUrlLoading(view, url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return Boolean.TRUE.equals(WebViewActivity.this.shouldOverrideUrlLoading(view, request));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewActivity.this.onPageFinished(view, url);
            }
        });
    }

    /**
     * The default hooks return false, so the WebView loads every URL itself; a subclass overrides
     * them and returns true to handle a URL in the app.
     */
    public Boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public Boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    public void onPageFinished(WebView view, String url) {
    }

    protected String getFirstURLString() {
        return null;
    }

    protected void loadURL() {
        // Loads whatever getFirstURLString returns; subclasses override that method to choose the
        // start page.
        mWebView.loadUrl(getFirstURLString());
    }

    protected void fullScreen() {
        View decorView = getWindow().getDecorView();
        // HIDE_NAVIGATION and FULLSCREEN with IMMERSIVE_STICKY hide both bars, and a swipe shows
        // them only briefly. The LAYOUT_ flags lay the content out as if the bars were absent, so
        // the content does not shift when the bars reappear.
        int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOption);
    }
}
