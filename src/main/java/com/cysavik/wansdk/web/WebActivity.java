/*
 * The static isWechatOpened flag carries the WeChat hand-off between the WebView client and the
 * activity's lifecycle. shouldOverrideUrlLoading sets it just before the weixin: link leaves the
 * app, and onResume checks it. Once the user comes back, onResume finishes the screen with its
 * result code.
 */
package com.cysavik.wansdk.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cysavik.wansdk.utils.ResourceUtils;

/**
 * Shows the page at the "url" extra under the "title" extra. With the "wechat" extra, a weixin:
 * link is handed to the system and, on return, the screen finishes with result 20001 so that the
 * caller checks the order.
 */
public class WebActivity extends Activity {

    /**
     * Static, so every WebActivity shares it; it is written in shouldOverrideUrlLoading and read
     * in onResume.
     */
    public static boolean isWechatOpened = false;

    private boolean wechat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "wan_activity_web"));

        Intent intent = getIntent();
        wechat = intent.getBooleanExtra("wechat", false);

        TextView titleTextView = ResourceUtils.findView(this, "titleTextView");
        titleTextView.setText(intent.getStringExtra("title"));
        ImageButton backButton = ResourceUtils.findView(this, "backButton");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = ResourceUtils.findView(this, "webView");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Outside wechat mode, and for every other link, false lets the WebView load the
                // page itself.
                if (wechat && url.startsWith("weixin:")) {
                    // Set before startActivity so the onResume that follows the return already
                    // sees it.
                    isWechatOpened = true;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(intent.getStringExtra("url"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate; with the flag still false the page simply
        // stays.
        if (wechat && isWechatOpened) {
            // The caller tells this finish apart from a plain back press by the code 20001.
            setResult(20001);
            finish();
        }
    }
}
