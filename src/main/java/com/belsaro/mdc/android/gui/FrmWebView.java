package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;

/**
 * Shows a web page inside the app: extras "url", "title" and "builtinzoom" (the page's zoom
 * controls). Links open in the same view; back goes back through the pages, then closes.
 */
public class FrmWebView extends MdcBaseActivity {
    public static final String TAG = "FRM_WEB_VIEW";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_web_view);

        Bundle extras = getIntent().getExtras();
        String url = extras != null ? (String) extras.getSerializable("url") : null;
        String title = extras != null ? (String) extras.getSerializable("title") : null;
        Boolean builtInZoom = extras != null ? (Boolean) extras.getSerializable("builtinzoom") : null;

        if (title != null) {
            setTitle(title);
        }
        mWebView = findViewById(R.id.webView);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setBuiltInZoomControls(builtInZoom != null && builtInZoom);
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }
}
